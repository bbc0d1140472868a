/*
 * Reads and writes the docker_image table, which pairs an image name with a tag value, through a
 * JdbcTemplate taken from the Spring context. Lookups filter on image_name and map rows through
 * one shared row mapper, inserts take their id from generateId, and tag updates match on
 * image_name. The static sqlmap carries the CREATE TABLE statement per database type.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.DockerImageInfo;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

public class DockerImageMapper extends UpBaseMapper {
    private static Logger logger = LogManager.getLogger(DockerImageMapper.class);

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Queries concatenate this at call time, while the DDL in sqlmap is built from it once, during
     * class initialization.
     */
    public static String tableName = "docker_image";

    public List<DockerImageInfo> queryByImageName(String imageName) {
        // A null or blank name is rejected before any SQL runs.
        if (Util.isBlank(imageName)) {
            throw new IllegalArgumentException("传入的参数不能为空");
        }

        String baseSql = "select * from " + tableName + " where image_name=?";
        // The DDL puts no unique key on image_name, so several rows can come back; the list is
        // empty when nothing matches.
        List<DockerImageInfo> doList = jdbcTemplate.query(baseSql, new Object[]{imageName}, dockerImageBeanRemoteRowMapper);
        return doList;
    }

    /**
     * Records an image that has no row yet, with its tag.
     */
    public void insert(String imageName, String tagNum) {
        jdbcTemplate.update("insert into " + tableName + "(id, image_name, tag_num) values(?,?,?)", generateId(), imageName, tagNum);
    }

    public boolean updateStatus(String imageName, String tagNum) {
        // A null tag returns false without touching the database.
        if (tagNum == null) {
            return false;
        }
        String sql = "UPDATE " + tableName + " set tag_num = ? where image_name = ?";
        try {
            // Every row with this image name gets the tag; true means only that no
            // DataAccessException was thrown, even if zero rows matched.
            jdbcTemplate.update(sql, tagNum, imageName);
            return true;
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    private RowMapper<DockerImageInfo> dockerImageBeanRemoteRowMapper = (rs, i) -> {
        try {
            DockerImageInfo dockerImageInfo = new DockerImageInfo();
            dockerImageInfo.setId(rs.getString("id"));
            dockerImageInfo.setImageName(rs.getString("image_name"));
            dockerImageInfo.setTagNum(rs.getString("tag_num"));

            return dockerImageInfo;
        } catch (Exception e) {
            logger.warn("DockerImageMapper row mapper error ", e);
            return null;
        }
    };

    /**
     * Keyed by database type name; each value lists the DDL statements for this table in that
     * dialect.
     */
    public static Map<String, List<String>> sqlmap = new HashMap<String, List<String>>();

    static {
        sqlmap.put("mysql", Arrays.asList("CREATE TABLE " + tableName + "(" +
                "id  decimal(20,0) primary key comment 'ID', " +
                "image_name varchar(64) comment '镜像名称', " +
                "tag_num varchar(64) comment '镜像版本' " +
                ")"
        ));
        // h2 gets its own mutable copy of the mysql list, and st below copies dm the same way.
        sqlmap.put("h2", new ArrayList<String>(sqlmap.get("mysql")));
        sqlmap.put("sqlserver", Arrays.asList("create table " + tableName + "(id bigint primary key , image_name varchar(64) , tag_num varchar(64) )"));
        sqlmap.put("oracle", Arrays.asList("create table " + tableName + "(id number primary key , image_name varchar2(64) , tag_num varchar2(64) )"));
        sqlmap.put("dm", Arrays.asList("create table " + tableName + "(id number primary key , image_name varchar(64) , tag_num varchar(64) )"));
        sqlmap.put("st", new ArrayList<String>(sqlmap.get("dm")));
        sqlmap.put("pg", Arrays.asList("create table " + tableName + "(id bigint primary key , image_name varchar(64) , tag_num varchar(64) )"));
    }
}

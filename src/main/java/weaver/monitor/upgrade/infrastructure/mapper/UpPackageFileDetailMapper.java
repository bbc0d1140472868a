package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.UpPackageFileDetail;
import weaver.monitor.util.SpringContextUtil;

/**
 * What the packages bring to each service (table up_package_file_detail).
 */
public class UpPackageFileDetailMapper extends UpBaseMapper {

    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public void insertOrUpdateInEm(UpPackageFileDetail detail) {
        jdbcTemplate.update("merge into up_package_file_detail(pg_code, server_name, projectname, jar_list, del_his) key(pg_code, server_name) values(?,?,?,?,?)",
                detail.getPgCode(), detail.getServerName(), detail.getProjectname(),
                detail.getJarList() == null ? null : String.join("\n", detail.getJarList()),
                detail.getDelHis() == null ? null : String.join("\n", detail.getDelHis()));
    }

    /**
     * What the package brings to each service, in the order of its folders.
     */
    public List<UpPackageFileDetail> getListInEm(String pgCode) {
        return jdbcTemplate.query("select * from up_package_file_detail where pg_code = ? order by projectname, server_name", (rs, i) -> {
            UpPackageFileDetail detail = new UpPackageFileDetail();
            detail.setPgCode(rs.getString("pg_code"));
            detail.setServerName(rs.getString("server_name"));
            detail.setProjectname(rs.getString("projectname"));
            detail.setJarList(rs.getString("jar_list") == null ? null : Arrays.asList(rs.getString("jar_list").split("\n")));
            detail.setDelHis(rs.getString("del_his") == null ? null : Arrays.asList(rs.getString("del_his").split("\n")));
            return detail;
        }, pgCode);
    }
}

package weaver.monitor.upgrade.infrastructure.mapper;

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
}

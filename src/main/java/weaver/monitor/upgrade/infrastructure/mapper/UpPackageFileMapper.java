package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.util.SpringContextUtil;

/**
 * The packages of the upgrades (table up_package_file).
 */
public class UpPackageFileMapper extends UpBaseMapper {

    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public UpPackageFile getByPgCodeInEm(String pgCode) {
        List<UpPackageFile> packages = jdbcTemplate.query("select * from up_package_file where pg_code = ?", (rs, i) -> {
            UpPackageFile upg = new UpPackageFile();
            upg.setPgCode(rs.getString("pg_code"));
            upg.setPgFileName(rs.getString("pg_file_name"));
            upg.setMd5Code(rs.getString("md5_code"));
            upg.setLable(rs.getString("lable"));
            upg.setPgType(PackageTypeEnum.parse(rs.getInt("pg_type")));
            upg.setSysVersion(rs.getString("sys_version"));
            return upg;
        }, pgCode);
        return packages.isEmpty() ? null : packages.get(0);
    }

    public void insertOrUpdateInEm(UpPackageFile upg) {
        jdbcTemplate.update("merge into up_package_file(pg_code, pg_file_name, md5_code, lable, pg_type, sys_version) key(pg_code) values(?,?,?,?,?,?)",
                upg.getPgCode(), upg.getPgFileName(), upg.getMd5Code(), upg.getLable(),
                upg.getPgType() == null ? PackageTypeEnum.DEFAULT_TYPE.getCode() : upg.getPgType().getCode(), upg.getSysVersion());
    }
}

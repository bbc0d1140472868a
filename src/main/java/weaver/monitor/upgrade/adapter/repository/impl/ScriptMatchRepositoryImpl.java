package weaver.monitor.upgrade.adapter.repository.impl;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.upgrade.domain.ScriptMatch;
import weaver.monitor.upgrade.domain.repository.ScriptMatchRepository;
import weaver.monitor.util.SpringContextUtil;

/**
 * The matched statements in table up_script_match, one row per statement.
 */
public class ScriptMatchRepositoryImpl implements ScriptMatchRepository {

    @Override
    public void insertOrUpdateInEm(ScriptMatch scriptMatch) {
        SpringContextUtil.getBean(JdbcTemplate.class).update("merge into up_script_match(up_sql_bean_id, up_sql_file_bean_id, rule_desc) key(up_sql_bean_id) values(?,?,?)",
                scriptMatch.getUpSqlBeanId(), scriptMatch.getUpSqlFileBeanId(), scriptMatch.getRuleDesc());
    }

    @Override
    public String getRuleDesc(String upSqlBeanId) {
        return SpringContextUtil.getBean(JdbcTemplate.class).query("select rule_desc from up_script_match where up_sql_bean_id = ?",
                rs -> rs.next() ? rs.getString(1) : null, upSqlBeanId);
    }
}

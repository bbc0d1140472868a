package weaver.monitor.upgrade.domain.repository;

import weaver.monitor.upgrade.domain.ScriptMatch;

/**
 * The statements of upgrade SQL files that the rules matched.
 */
public interface ScriptMatchRepository {

    void insertOrUpdateInEm(ScriptMatch scriptMatch);

    /**
     * Why a rule matched the statement, or null when none did.
     */
    String getRuleDesc(String upSqlBeanId);
}

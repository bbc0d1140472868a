// Stand-in for the app keys of the AI chat service: the application that explains abnormal
// server states.
package weaver.monitor.rule.common.ai.constant;

public class AIAppUniqueKey {

    public static final String SAAS_APPUNIQUEKEY_ERRUSER = "errUser";
}

package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * A statement of an upgrade SQL file that a rule matched, and why.
 */
@Data
public class ScriptMatch {

    private String upSqlBeanId;

    private String upSqlFileBeanId;

    private String ruleDesc;

    public static class Builder {

        private final ScriptMatch match = new ScriptMatch();

        public Builder upSqlBeanId(String id) {
            match.setUpSqlBeanId(id);
            return this;
        }

        public Builder upSqlFileBeanId(String id) {
            match.setUpSqlFileBeanId(id);
            return this;
        }

        public Builder ruleDesc(String ruleDesc) {
            match.setRuleDesc(ruleDesc);
            return this;
        }

        public ScriptMatch build() {
            return match;
        }
    }
}

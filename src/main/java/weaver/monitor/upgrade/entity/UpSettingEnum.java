package weaver.monitor.upgrade.entity;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * The switches of the upgrade checks, keys of the upgrade settings file.
 */
public enum UpSettingEnum {
    USE_JAVA_UNZIP,
    DONT_CHECK_INCOMPLETE_TASK,
    CLOSE_BIG_TABLE_CHECK,
    CHECK_TABLES_SIZE_GT_NGB,
    DONT_CHECK_DISKSPACE,
    DONT_CHECK_GENDIR_DISK_SPACE,
    CHECK_GENDIR_SPACE_GT_INT_GB,
    DONT_CHECK_UP_CLUSTER,
    DONT_BLOCK_E10_SYSTEM_CHECK,
    DONT_CHECK_DATA_ID_CHANGE;

    /**
     * The setting's value, or the default when it is not set.
     */
    public String getPropVal(String defaultValue) {
        return Util.null2String(PropUtil.getProperties(ConfigPath.UPGRADE_SETTING, name()), defaultValue);
    }

    /**
     * Whether the setting is set to the value.
     */
    public boolean encryptEquals(String value) {
        return value.equals(getPropVal(""));
    }
}

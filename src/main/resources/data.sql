-- The monitor's default rows, added when missing at every start.

-- A data source for each warning check (result type 1 yes/no, 2 number, 3 text).
INSERT IGNORE INTO monitor_data_source (id, datasource_name, class_name, condition_fields, result_type) VALUES
    ('1', '代理失联告警', 'weaver.monitor.rule.common.dfault.warn.MonitorAgentLoseWarning', 'machine_id', 1),
    ('2', '服务异常停止告警', 'weaver.monitor.rule.common.dfault.warn.AppStopStatusWarning', 'server_id', 1),
    ('3', '服务进程权限异常', 'weaver.monitor.rule.common.dfault.warn.NfsDirPermissionsWarning', 'SERVERID', 3),
    ('4', '服务器磁盘空间使用率(%)', 'weaver.monitor.rule.common.dfault.warn.DiskWarnData', 'machine_id', 2),
    ('5', 'JVM内存溢出告警', 'weaver.monitor.rule.common.dfault.warn.JvmOOMWarning', 'SERVERID', 1),
    ('6', '服务数据库连接告警', 'weaver.monitor.rule.common.dfault.warn.AppDbConnectWarning', 'SERVERID', 3),
    ('7', '服务访问状态告警', 'weaver.monitor.rule.common.dfault.warn.AppAccessStatusWarning', 'SERVERID', 1),
    ('8', '周边服务状态异常告警', 'weaver.monitor.rule.common.dfault.warn.AroundServerStatusWarning', 'SERVERID', 1);

-- The ways warnings are sent.
INSERT IGNORE INTO warn_way_info (id, name, class_name) VALUES
    ('1', 'weixin_way', NULL),
    ('2', 'sms_way', NULL),
    ('3', 'im_way', NULL),
    ('4', 'email_way', NULL);

-- The health probe of the micro services (ScanCheckService), off until it is opened.
INSERT IGNORE INTO waring_setting (id, open_status, auto_restart, waring_time, runtime_num, runtime) VALUES
    (1, FALSE, FALSE, 30, 3, 20000);

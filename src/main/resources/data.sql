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

-- The first user (admin) is in role 1, the administrators': every server and every menu.
INSERT IGNORE INTO monitor_user_role (user_id, role_id) VALUES (1, 1);

-- The operations on servers (maintain:server:*) and around servers (maintain:around:*).
INSERT IGNORE INTO monitor_menu (id, menu_name, perms) VALUES
    (1, '启动服务', 'maintain:server:start'),
    (2, '停止服务', 'maintain:server:stop'),
    (3, '重启服务', 'maintain:server:restart'),
    (4, '启动周边服务', 'maintain:around:start'),
    (5, '停止周边服务', 'maintain:around:stop'),
    (6, '重启周边服务', 'maintain:around:restart');
INSERT IGNORE INTO monitor_role_menu (role_id, menu_id) VALUES (1, 1), (1, 2), (1, 3), (1, 4), (1, 5), (1, 6);

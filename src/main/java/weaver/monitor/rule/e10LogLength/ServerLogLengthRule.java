/*
 * Periodically measures log directories on monitored servers and stores one size snapshot per
 * directory. For each configured log manager entry it takes the first server that matches the
 * entry's server id and checks the log path on that machine. Directories with more than 32 entries
 * are skipped. For the rest it records the directory size and sums the sizes of regular files
 * whose names start with the configured file name. The total, a JSON list of per-file sizes and
 * the current time are inserted as one new row.
 */
package weaver.monitor.rule.e10LogLength;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.e10LogLength.LogLength;
import weaver.monitor.rule.common.entity.e10LogLength.ServerLogLength;
import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.common.mapper.ServerLogLengthMapper;
import weaver.monitor.rule.common.mapper.ServerLogManagerMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.LogManagementService;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.SpringContextUtil;

public class ServerLogLengthRule extends CronScheduleRuleTemplate {

    private ServerLogLengthMapper serverLogLengthMapper = SpringContextUtil.getBean(ServerLogLengthMapper.class);
    private ServerLogManagerMapper serverLogManagerMapper = SpringContextUtil.getBean(ServerLogManagerMapper.class);

    @Override
    public void process() {
        // The default "1" keeps the rule on when the property is unset; only the exact value "0"
        // disables it.
        String logEnable=SystemSetting.getRealProperty("server.log.length.enable", "1");
        if(logEnable.equals("0")){
            return;
        }
        
        LogManagementService.getInstance().initServiceMsg();
        // Passing null as the query wrapper selects every log manager row, with no filter.
        List<ServerLogManager> serverLogManagers = serverLogManagerMapper.selectList(null);
        for (ServerLogManager serverLogManager:serverLogManagers){
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverLogManager.getServerId());
            // Entries whose server id matches no known server are skipped, and only the first
            // match is used.
            if(serverInfos.size()==0){
                continue;
            }
            ServerInfo serverInfo=serverInfos.get(0);
            ServerLogLength serverLogLength = new ServerLogLength();
            // Only paths that contain the substring "log" and exist on the target machine are
            // measured; "/opt/app/logs" qualifies, while "/opt/app/data" does not.
            if(serverLogManager.getLogPath().contains("log")&&RemoteFileUtil.existsForMachineId(serverLogManager.getLogPath(),serverInfo.getMachineInfo().getId())){
                // 获得当前目录的所有文件，求出日志的总大小,以及当前目录的大小
                List<String> fileList=RemoteFileUtil.fileList(serverLogManager.getLogPath(),serverInfo.getMachineInfo().getId());
                if (fileList == null) {
                    continue;
                }
                // java.io.File only joins each remote name to the log path to build a path string;
                // the files are not read on this machine.
                List<File> childFiles=fileList.stream().map(fileName->new File(serverLogManager.getLogPath(),fileName)).collect(Collectors.toList());
                // A directory with 33 or more entries is skipped entirely and gets no row, which
                // bounds the remote size and type lookups per run.
                if (childFiles.size() > 32) {
                    logger.info("{}目录文件数>32,跳过统计", serverLogManager.getLogPath());
                    continue;
                }
                serverLogLength.setId(UUID.randomUUID().toString());
                serverLogLength.setLogManagerId(serverLogManager.getId());
                // The directory size is looked up by IP, while the existence, listing and type
                // checks use the machine id.
                serverLogLength.setLogDirLength(RemoteFileUtil.getFileSizeByIp(serverInfo.getMachineInfo().getIp(),serverLogManager.getLogPath()));

                String logName = serverLogManager.getFileName();
                //汇总
                Long logAllLength = 0L;
                List<LogLength> logLengths=new ArrayList<>();
                // The filter is a prefix match: with file name "app", "app.log" and "app.log.1"
                // count, but "error.log" does not.
                for (File file : childFiles.stream().filter(file -> file.getName().startsWith(logName)).collect(Collectors.toList())) {
                    Boolean isdir=RemoteFileUtil.isDirectory(serverInfo.getMachineInfo().getId(), file.getAbsolutePath());
                    // A null result means the type could not be determined, so such entries are
                    // left out of the total along with directories.
                    if (isdir != null && !isdir) {
                        Long fileLength=RemoteFileUtil.getFileSizeByIp(serverInfo.getMachineInfo().getIp(),file.getAbsolutePath());
                        // Each size is added to the running total and also listed on its own with
                        // fileType 0.
                        logAllLength += fileLength;
                        logLengths.add(LogLength.builder()
                                .logPath(file.getAbsolutePath())
                                .fileType(0)
                                .logLength(fileLength)
                                .build());
                    }
                }
                //设置日志大小
                serverLogLength.setLogAllLength(logAllLength);
                //设置每个日志的大小
                serverLogLength.setLogFileLengthJson(JSON.toJSONString(logLengths));
                //设置时间
                serverLogLength.setInfoTime(new Date());
                // Each qualifying log manager gets one new row per run, keyed by a random UUID.
                serverLogLengthMapper.insert(serverLogLength);
            }
        }

    }
}

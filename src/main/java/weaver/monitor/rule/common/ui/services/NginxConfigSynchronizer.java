/*
 * Merges a snippet of nginx location blocks into the front-end nginx configuration of each target
 * server and then restarts nginx there. syncNginxConfig first checks and re-indents the snippet in
 * validateAndFormatNginxConfig, picks the target servers, and for each one either rewrites the
 * config file on this host through syncConfigLocally or posts the snippet to the agent on that
 * machine through syncConfigRemotely. The local rewrite goes through updateNginxConfig, which
 * finds the target server block, and then through processLocationBlocks and
 * LocationBlockProcessor. These walk the block's existing locations, swap in snippet blocks with
 * the same normalized path, and add the rest before the closing brace. Failures are collected per
 * server so one bad server does not stop the others, and they are reported together at the end.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.FrontInfo;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * Holds only static state and methods; configuration text is handled with regular expressions and
 * brace counting, so every brace character counts toward nesting, including braces in comments or
 * quoted strings.
 */
public class NginxConfigSynchronizer {
    private static final Logger logger = LoggerFactory.getLogger(NginxConfigSynchronizer.class);
    /**
     * Used by validateAndFormatNginxConfig to take each location's path (group 1, which may carry
     * trailing spaces that the caller trims) and body (group 2); the body stops at the first '}',
     * so inner blocks are not captured.
     */
    private static final Pattern LOCATION_BLOCK_PATTERN = Pattern.compile(
            "\\s*location\\s+([^{]+)\\s*\\{([^}]*)\\}",
            Pattern.DOTALL
    );
    private static final Pattern VALID_DIRECTIVE_PATTERN = Pattern.compile("^\\s*[a-zA-Z_]+.*?;\\s*$");

    /**
     * Both managers are fetched once when the class loads and are shared by every call.
     */
    private static final ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
    private static final MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();

    /**
     * 验证location块内容是否符合nginx配置要求
     */
    private static void validateLocationBlock(String blockContent, String path, int locationIndex) {
        // Blank bodies are rejected before the per-line loop, so a block such as 'location /a {
        // }' fails here with its 1-based block index.
        if (blockContent == null || blockContent.trim().isEmpty()) {
            throw new NginxConfigValidationException(
                    String.format("Location块 #%d (%s): 配置内容不能为空", locationIndex, path)
            );
        }

        // Line numbers count from the first non-blank line of the body, and blank and comment
        // lines still advance the count, so the numbers in messages refer to the trimmed body.
        String[] lines = blockContent.trim().split("\n");
        int lineNum = 1;
        boolean hasValidDirective = false;

        for (String line : lines) {
            String trimmedLine = line.trim();
            if (!trimmedLine.isEmpty() && !trimmedLine.startsWith("#")) {
                // Any case-sensitive mention of 'location' in a directive line is rejected, not
                // only a nested block; for example, 'proxy_set_header X-location a;' also fails.
                if (trimmedLine.contains("location")) {
                    throw new NginxConfigValidationException(
                            String.format("Location块 #%d (%s): 第%d行不允许嵌套location配置: %s",
                                    locationIndex, path, lineNum, trimmedLine)
                    );
                }
                // A trailing inline comment fails here, because 'root /www; # web' does not end
                // with ';'. A directive spread over several lines fails on its first line.
                if (!trimmedLine.endsWith(";")) {
                    throw new NginxConfigValidationException(
                            String.format("Location块 #%d (%s): 第%d行缺少分号结尾: %s",
                                    locationIndex, path, lineNum, trimmedLine)
                    );
                }
                if (!VALID_DIRECTIVE_PATTERN.matcher(trimmedLine).matches()) {
                    throw new NginxConfigValidationException(
                            String.format("Location块 #%d (%s): 第%d行指令格式不正确: %s",
                                    locationIndex, path, lineNum, trimmedLine)
                    );
                }
                hasValidDirective = true;
            }
            lineNum++;
        }

        // A body holding only comment lines reaches this point with no directive and is rejected.
        if (!hasValidDirective) {
            throw new NginxConfigValidationException(
                    String.format("Location块 #%d (%s): 必须包含至少一个有效的指令", locationIndex, path)
            );
        }
    }

    /**
     * 同步前端配置到所有前端服务器
     */
    public static void syncNginxConfig(String nginxConfigContent) {
        // Every failure below, including a snippet validation error and the per-server summary, is
        // caught at the end and rethrown as a plain RuntimeException carrying only the message.
        try {
            // 验证并格式化nginx配置
            String validatedConfig = validateAndFormatNginxConfig(nginxConfigContent);

            // 获取所有前端服务器信息
            String nginxDeployType = ServiceUtil.getServerDeployType("nginx");
            List<ServerInfo> serverInfos;
            // With docker deployment, every server registered under the name nginx is targeted;
            // otherwise the front-info list decides, falling back to the nginx servers when that
            // list is empty.
            if (StrUtil.isNotEmpty(nginxDeployType) && "docker".equals(nginxDeployType)) {
                serverInfos = serverInfoManager.getServerInfosByServerName("nginx");
            } else {
                List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
                if (CollectionUtils.isEmpty(frontInfoList)) {
                    serverInfos = serverInfoManager.getServerInfosByServerName("nginx");
                } else {
                    // Each front info maps to the first ServerInfo registered under its server id;
                    // ids with no ServerInfo are skipped rather than causing a failure.
                    serverInfos = frontInfoList.stream()
                            .flatMap(frontInfo -> {
                                List<ServerInfo> infos = serverInfoManager.getServerInfosByID(frontInfo.getServerId());
                                return !CollectionUtils.isEmpty(infos) ?
                                        Stream.of(infos.get(0)) : Stream.empty();
                            })
                            .collect(Collectors.toList());
                }
            }

            // Throwing here lands in the outer catch, so no file is touched when there is no
            // target.
            if (CollectionUtils.isEmpty(serverInfos)) {
                throw new RuntimeException("未找到任何前端服务器");
            }

            // 记录同步结果
            List<String> errors = new ArrayList<>();

            // 同步到每个服务器
            for (ServerInfo frontServer : serverInfos) {
                try {
                    String installPath = SharedUtility.formatLinuxPath(frontServer.getInstallPath());
                    String serverName = frontServer.getServerName();
                    String ngConfigPath;
                    // The file name depends on the server name and, for a server named nginx, on
                    // the operating system of the JVM running this code, not of the target
                    // machine: install path /opt/nginx on Linux gives
                    // /opt/nginx/conf.d/weapp.conf.
                    if ("nginx".equals(serverName)) {
                        if (SystemUtil.getOsInfo().isWindows()) {
                            ngConfigPath = installPath + File.separator + "conf.d" + File.separator + "front.conf";
                        } else {
                            ngConfigPath = installPath + File.separator + "conf.d" + File.separator + "weapp.conf";
                        }
                    } else {
                        // Servers with any other name keep nginx under an 'nginx' subfolder of
                        // their install path, so /opt/app gives /opt/app/nginx/conf.d/front.conf.
                        ngConfigPath = installPath + File.separator + "nginx" + File.separator + "conf.d" + File.separator + "front.conf";
                    }
                    // On the master monitor machine, the file is read and written through the
                    // local file system; any other machine receives the formatted snippet, the
                    // computed path and the install path over HTTP.
                    MachineInfo frontMachine = frontServer.getMachineInfo();

                    // 判断是否为主节点服务器
                    if (machineInfoManager.isMasterMonitor(frontMachine.getId())) {
                        // 本地同步
                        syncConfigLocally(ngConfigPath, validatedConfig, installPath);
                        LoggerUtil.writeInfoLog("成功同步到主节点服务器: {}", frontMachine.getIp());
                    } else {
                        // 远程同步
                        syncConfigRemotely(frontMachine.getIp(), ngConfigPath, validatedConfig, installPath);
                        LoggerUtil.writeInfoLog("成功同步到代理节点服务器: {}", frontMachine.getIp());
                    }

                } catch (Exception e) {
                    // The failure is recorded and the loop moves on, so later servers are still
                    // synced; the machine IP identifies the server in the message.
                    String errorMsg = String.format("同步到服务器 %s 失败: %s",
                            frontServer.getMachineInfo().getIp(), e.getMessage());
                    logger.error(errorMsg, e);
                    errors.add(errorMsg);
                }
                // The restart runs even if the sync for this server failed. Restart errors are
                // logged and reach the errors list.
                try {
                    // The deploy type is looked up per server name. Only 'normal' and 'docker'
                    // trigger a restart; any other value leaves nginx running without a restart.
                    String deployType = ServiceUtil.getServerDeployType(frontServer.getServerName());
                    if ("normal".equals(deployType)) {
                        Map<String, Object> requestMap = new HashMap<>();
                        requestMap.put("id", frontServer.getId());
                        requestMap.put("serverName", frontServer.getServerName());
                        // Stop and start use the same id and serverName map; if stop throws, start
                        // is not attempted and the error is recorded below.
                        ServerAction.getInstance().stopServer(requestMap);
                        LoggerUtil.writeInfoLog("Nginx E10 配置修改-停止 " + frontServer.getMachineInfo().getIp() + " Nginx 成功");
                        ServerAction.getInstance().startServer(requestMap);
                        LoggerUtil.writeInfoLog("Nginx E10 配置修改-启动 " + frontServer.getMachineInfo().getIp() + " Nginx 成功");
                    } else if ("docker".equals(deployType)) {
                        // Docker restarts always target a container named nginx. The command runs
                        // on this host for the master monitor and is sent to the agent's robot
                        // service for other machines.
                        String cmd = "docker restart nginx";
                        if (machineInfoManager.isMasterMonitor(frontServer.getMachineInfo().getId())) {
                            CommandUtil.execSystemCommand(cmd);
                        } else {
                            Map<String, Object> params = new HashMap<>();
                            params.put("command", cmd);
                            HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", frontServer.getMachineInfo().getIp(), params, 889_032_704, 889_032_704);
                        }
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "重启周边失败");
                    errors.add(String.format("重启服务器 %s 的 Nginx 失败: %s", frontServer.getMachineInfo().getIp(), e.getMessage()));
                }
            }

            // 如果有错误信息，抛出异常
            if (!errors.isEmpty()) {
                // Messages are joined one per line, so the caller sees every failing server.
                // Servers that succeeded keep their new config, and one server can contribute both
                // a sync and a restart message.
                throw new RuntimeException("部分服务器同步失败:\n" + String.join("\n", errors));
            }

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "同步 nginx 配置失败");
            // Only the message is kept, so callers cannot tell validation errors from I/O or
            // network errors by type; the stack trace survives only in the log.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 本地同步配置
     */
    private static void syncConfigLocally(String ngConfigPath, String nginxConfigContent, String installPath) {
        // The new text is fully computed before the backup and the write, so a merge error leaves
        // the file untouched and makes no backup copy. Bytes are read and written with the
        // platform default charset.
        try {
            // 读取现有配置
            String existingConfig = new String(Files.readAllBytes(Paths.get(ngConfigPath)));

            // 更新配置
            String updatedConfig = updateNginxConfig(existingConfig, nginxConfigContent);

            // 备份原文件
            String dataStr = DateUtil.format(new Date(), "yyyyMMddHHmm");
            // The backup sits beside the file with a yyyyMMddHHmm suffix; a second sync within the
            // same minute overwrites that backup, because overwrite is true.
            FileUtil.copy(ngConfigPath, ngConfigPath + "-" + dataStr, true);

            // 写入更新后的配置
            Files.write(Paths.get(ngConfigPath), updatedConfig.getBytes());

            LoggerUtil.writeInfoLog("[NginxConfigSync] 本地 Nginx 配置同步完成");
        } catch (IOException e) {
            LoggerUtil.writeErrorLog(e, "本地 Nginx 配置同步失败");
            throw new RuntimeException("本地 Nginx 配置同步失败: " + e.getMessage());
        }
    }

    /**
     * 远程同步配置
     */
    private static void syncConfigRemotely(String ip, String ngConfigPath, String nginxConfigContent, String installPath) {
        Map<String, Object> params = new HashMap<>();
        params.put("ngConfigPath", ngConfigPath);
        params.put("nginxConfigContent", nginxConfigContent);
        params.put("installPath", installPath);

        // The agent's upgrade service receives the request, with both timeouts set to 60 seconds.
        // A null or empty reply is reported as a connection problem.
        String resp = HttpClient.doPostSecurity("syncNginxConfig", "e-monitor-robot-upgrade", ip, params, 60_000, 60_000);

        if (resp == null || resp.isEmpty()) {
            throw new RuntimeException("代理节点" + ip + "连接异常");
        }

        JSONObject result = JSON.parseObject(resp);
        // String.valueOf turns a missing status into the text 'null', so only an explicit 0 counts
        // as a failure and any other reply is logged as success.
        String status = String.valueOf(result.get("status"));

        if ("0".equals(status)) {
            throw new RuntimeException("在代理节点同步配置失败: "
                    + result.getString("message"));
        }

        LoggerUtil.writeInfoLog("远程 Nginx 配置同步完成");
    }

    /**
     * 重新加载Nginx配置
     */
    private static void reloadNginx(String installPath) {
        try {
            // 构建Nginx重载命令
            String nginxPath = installPath + File.separator + "nginx" + File.separator + "sbin" + File.separator + "nginx";
            String command = nginxPath + " -s reload";

            // 使用已有的工具方法执行命令
            CommandUtil.execSystemCommand(command);

            LoggerUtil.writeInfoLog("[NginxConfigSync] Nginx配置重载成功");
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Nginx重载失败");
            throw new RuntimeException("Nginx重载失败: " + e.getMessage());
        }
    }

    /**
     * 更新 nginx 配置
     */
    private static String updateNginxConfig(String existingConfig, String newConfig) {
        StringBuilder result = new StringBuilder();

        // 1. 首先尝试匹配HTTP块
        Pattern httpPattern = Pattern.compile("http\\s*\\{", Pattern.CASE_INSENSITIVE);
        // The test only asks whether 'http {' occurs anywhere, in any letter case, including
        // inside a comment; the chosen branch then does all the work.
        Matcher httpMatcher = httpPattern.matcher(existingConfig);

        if (httpMatcher.find()) {
            // 文件中有HTTP块
            return updateConfigWithHttpBlock(existingConfig, newConfig);
        } else {
            // 文件中没有HTTP块，直接处理server块
            return updateConfigWithoutHttpBlock(existingConfig, newConfig);
        }
    }

    private static String updateConfigWithHttpBlock(String existingConfig, String newConfig) {
        StringBuilder result = new StringBuilder();
        // Group 1 runs through the first 'http {'. Group 2 is lazy but anchored by the final
        // '\}\s*$', so it runs up to the file's last closing brace, and group 3 is that brace plus
        // trailing whitespace.
        Pattern httpBlockPattern = Pattern.compile("(.*?http\\s*\\{)(.*?)(\\}\\s*)$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher httpBlockMatcher = httpBlockPattern.matcher(existingConfig);

        if (!httpBlockMatcher.find()) {
            throw new NginxConfigValidationException("HTTP块格式不正确");
        }

        String beforeHttp = httpBlockMatcher.group(1);
        String httpContent = httpBlockMatcher.group(2);
        String afterHttp = httpBlockMatcher.group(3);

        // 在HTTP块内处理server块
        String updatedHttpContent = updateServerBlockInHttp(httpContent, newConfig);

        // 重新组装配置
        result.append(beforeHttp).append("\n");
        result.append(updatedHttpContent);
        result.append(afterHttp);

        return result.toString();
    }

    private static String updateServerBlockInHttp(String httpContent, String newConfig) {
        StringBuilder result = new StringBuilder();
        // Each match's group 1 is the text from where the search resumed up to the next 'server
        // {', so directives, comments and other blocks between server blocks reach the result
        // unchanged.
        Pattern serverPattern = Pattern.compile("(.*?)(server\\s*\\{)", Pattern.DOTALL);
        Matcher serverMatcher = serverPattern.matcher(httpContent);

        boolean foundHttpServer = false;
        int lastEnd = 0;

        while (serverMatcher.find()) {
            String beforeServer = serverMatcher.group(1);
            String serverStart = serverMatcher.group(2);
            // The block is taken from the 'server' keyword through its matching brace, so nested
            // location braces stay inside it.
            String serverBlock = extractCompleteServerBlock(httpContent, serverMatcher.end() - serverStart.length());

            if (serverBlock == null) continue;

            // Only the first plain-HTTP server block gets the snippet; SSL servers and later HTTP
            // servers are copied as they are.
            boolean isHttpServer = isHttpServerBlock(serverBlock);

            result.append(beforeServer);

            if (isHttpServer && !foundHttpServer) {
                // 更新第一个HTTP server块
                String updatedServerBlock = updateServerBlockContent(serverBlock, newConfig);
                result.append(updatedServerBlock);
                foundHttpServer = true;
            } else {
                // 保持其他server块不变
                result.append(serverBlock);
            }

            // Offset just past this block's closing brace, so the tail after the last block can be
            // appended; the matcher goes on from there.
            lastEnd = serverMatcher.end() - serverStart.length() + serverBlock.length();
            // Setting the region also resets the matcher, so the next find starts at lastEnd and
            // its group 1 begins there.
            serverMatcher.region(lastEnd, httpContent.length());
        }

        // 添加剩余内容
        if (lastEnd < httpContent.length()) {
            result.append(httpContent.substring(lastEnd));
        }

        // The check comes after the loop, so a file whose server blocks are all SSL or lack a
        // plain listen port fails as a whole and nothing is written.
        if (!foundHttpServer) {
            throw new NginxConfigValidationException("未找到合适的HTTP server块");
        }

        return result.toString();
    }

    private static String updateConfigWithoutHttpBlock(String existingConfig, String newConfig) {
        StringBuilder result = new StringBuilder();
        Pattern serverPattern = Pattern.compile("server\\s*\\{");
        Matcher serverMatcher = serverPattern.matcher(existingConfig);

        if (!serverMatcher.find()) {
            throw new NginxConfigValidationException("Nginx文件异常，未找到server块配置");
        }

        // 保留server块声明之前的内容
        result.append(existingConfig, 0, serverMatcher.end()).append("\n");

        // Only the first server block is merged; any later server blocks follow it unchanged.
        int serverEnd = serverMatcher.start() + extractCompleteServerBlock(existingConfig, serverMatcher.start()).length();
        // serverContent starts just after 'server {' and ends with the block's own closing brace,
        // so that brace reaches processRemainingBlocks as tail text and new locations land before
        // it.
        String serverContent = existingConfig.substring(serverMatcher.end(), serverEnd);

        try {
            // 解析新配置中的location块
            Map<String, String> newLocationBlocks = parseLocationBlocks(newConfig);

            // 处理文件中的location块
            processLocationBlocks(result, serverContent, newLocationBlocks);
            // Text after the first server block, including any further server blocks, is appended
            // untouched.
            result.append(existingConfig.substring(serverEnd));

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "处理location块时发生错误");
            throw new NginxConfigValidationException("更新 Nginx 配置失败: " + e.getMessage());
        }

        // The whole file is trimmed, and a '}' line is added if the last character is not '}'; for
        // example, a file ending in a comment gains a closing brace line.
        return formatFinalConfig(result.toString());
    }

    // 辅助方法：提取完整的server块
    private static String extractCompleteServerBlock(String content, int startPos) {
        // Counts braces from startPos, which points at the 'server' keyword, and returns the text
        // through the brace that brings the count back to zero after the first '{'. It returns
        // null if the braces never balance before the end of the content.
        int braceCount = 0;
        boolean inServerBlock = false;

        for (int pos = startPos; pos < content.length(); pos++) {
            char c = content.charAt(pos);
            if (c == '{') {
                braceCount++;
                inServerBlock = true;
            } else if (c == '}') {
                braceCount--;
                if (inServerBlock && braceCount == 0) {
                    return content.substring(startPos, pos + 1);
                }
            }
        }
        return null;
    }

    // 辅助方法：判断是否为HTTP server块
    private static boolean isHttpServerBlock(String serverBlock) {
        // 检查是否包含SSL相关配置
        String[] sslIndicators = {
                "\\bssl on",
                "\\bssl_certificate",
                "\\bssl_certificate_key",
                "listen[^;]*ssl",
                "listen[^;]*\\b443\\b"
        };

        // SSL indicators are checked on the lower-cased text, so 'SSL_Certificate' counts too; any
        // hit makes the block non-HTTP.
        String lowerCaseBlock = serverBlock.toLowerCase();
        for (String indicator : sslIndicators) {
            // The indicators are regex fragments tested against the lower-cased block. "(?s)" lets
            // ".*" cross lines, so "listen 80;" followed later by "listen 443;" still counts as
            // SSL; a listen indicator stays within its own directive, and proxy_ssl_* directives
            // or an upstream on port 443 do not count.
            if (lowerCaseBlock.matches("(?s).*" + indicator + ".*")) {
                return false;
            }
        }

        // 检查是否有HTTP监听配置
        Pattern httpListenPattern = Pattern.compile("listen\\s+(?!443\\b)\\d+(?!.*ssl)", Pattern.CASE_INSENSITIVE);
        // After the SSL checks, the block counts as HTTP only if some listen directive starts with
        // a numeric port other than exactly 443 and has no 'ssl' later on that line, since '.'
        // does not cross lines here. 'listen 80;' qualifies; 'listen [::]:80;' alone, or no listen
        // directive at all, does not.
        Matcher httpListenMatcher = httpListenPattern.matcher(serverBlock);

        return httpListenMatcher.find();
    }

    // 辅助方法：更新server块内容
    private static String updateServerBlockContent(String serverBlock, String newConfig) {
        // The lazy body is still anchored by "\}\s*$", so group 1 runs through the block's final
        // brace, not to its first inner "}", and the new locations go before that brace.
        Pattern serverContentPattern = Pattern.compile("server\\s*\\{(.*?\\})\\s*$", Pattern.DOTALL);
        Matcher serverContentMatcher = serverContentPattern.matcher(serverBlock);

        if (!serverContentMatcher.find()) {
            throw new NginxConfigValidationException("Server块格式不正确");
        }

        // The processed body already ends with the block's final '}', so formatFinalConfig adds
        // none here; the original spacing of 'server {' is replaced by a fixed 'server {' and a
        // newline.
        String serverContent = serverContentMatcher.group(1);
        StringBuilder result = new StringBuilder();

        result.append("server {\n");

        // 处理location块
        try {
            // 解析新配置中的location块
            Map<String, String> newLocationBlocks = parseLocationBlocks(newConfig);

            // 处理文件中的location块
            processLocationBlocks(result, serverContent, newLocationBlocks);

        } catch (Exception e) {
            // Errors from parsing or merging are logged and reissued with a server-block prefix;
            // only the message of the original exception is carried on.
            LoggerUtil.writeErrorLog(e, "处理server块中的location时发生错误");
            throw new NginxConfigValidationException("更新server块失败: " + e.getMessage());
        }

        // 处理完毕，格式化输出
        return formatFinalConfig(result.toString());
    }

    /**
     * Appends serverContent to result with each location block replaced, kept or dropped by the
     * processor, and adds snippet blocks with no counterpart before the tail. Non-location text
     * between blocks goes through as beforeContent, and the text after the last block goes to
     * processRemainingBlocks.
     */
    private static void processLocationBlocks(StringBuilder result, String serverContent,
                                              Map<String, String> newLocationBlocks) {
        // Comment lines directly above a location are part of the match, so they move or disappear
        // together with their block. The body may hold inner blocks one level deep, such as an
        // "if" block.
        Pattern locationBlockPattern = Pattern.compile(
                "\\s*(#[^\\n]*\\n\\s*)*location\\s+([^{]+)\\{(?:[^{}]|\\{[^{}]*\\})*\\}\\s*",
                Pattern.DOTALL
        );
        Matcher locationMatcher = locationBlockPattern.matcher(serverContent);

        LocationBlockProcessor processor = new LocationBlockProcessor(result, newLocationBlocks);
        int lastEnd = 0;

        while (locationMatcher.find()) {
            String beforeContent = serverContent.substring(lastEnd, locationMatcher.start());
            // Paths are normalized before lookup, so 'static/' becomes '/static' and meets a
            // snippet key made the same way. Modifiers stay part of the path: '= /a' becomes '/=
            // /a'.
            String locationPath = normalizeLocationPath(locationMatcher.group(2).trim());

            processor.processLocationBlock(beforeContent, locationPath, locationMatcher.group());

            lastEnd = locationMatcher.end();
        }

        processor.processRemainingBlocks(serverContent.substring(lastEnd));
    }

    // 最终配置的格式化方法
    private static String formatFinalConfig(String config) {
        // Trimming also removes leading whitespace and the trailing newline of the text it is
        // given.
        String finalConfig = config.trim();
        if (!finalConfig.endsWith("}")) {
            finalConfig += "\n}";
        }
        return finalConfig;
    }

    /**
     * For example, 'api/' becomes '/api', '/' stays '/', and '/api' is unchanged. Unlike
     * normalizePath, a trailing slash is dropped, and '~ x' also gets a '/' prefix.
     */
    private static String normalizeLocationPath(String path) {
        path = path.trim();
        // 如果路径不以 / 开头，添加 /
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Returns the key as stored in newPaths so the caller can fetch and remove that entry. The
     * keys are already normalized by parseLocationBlocks, so this amounts to an equality lookup by
     * scanning, and the first hit wins.
     */
    private static String findMatchingPath(String existingPath, Set<String> newPaths) {
        // 标准化当前path路径
        String normalizedExisting = normalizeLocationPath(existingPath);
        for (String newPath : newPaths) {
            // 标准化新配置文件的path路径
            String normalizedNew = normalizeLocationPath(newPath);
            if (normalizedExisting.equals(normalizedNew)) {
                return newPath;
            }
        }
        return null;
    }

    private static Map<String, String> parseLocationBlocks(String config) {
        // Insertion order keeps the snippet's block order for appended blocks; a repeated path
        // replaces the earlier block's text but keeps the earlier position.
        Map<String, String> locationBlocks = new LinkedHashMap<>();
        Pattern locationPattern = Pattern.compile(
                "\\s*(#[^\\n]*\\n\\s*)*location\\s+([^{]+)\\{[^}]*\\}\\s*",
                Pattern.DOTALL
        );
        // Bodies may not contain '}'. Comment lines directly before 'location' are kept in the
        // stored text, which is trimmed, so callers add back any indentation.
        Matcher matcher = locationPattern.matcher(config);

        while (matcher.find()) {
            String fullBlock = matcher.group().trim();
            String path = normalizeLocationPath(matcher.group(2).trim());
            locationBlocks.put(path, fullBlock);
        }

        return locationBlocks;
    }

    /**
     * 验证和格式化 nginx 配置
     */
    private static String validateAndFormatNginxConfig(String nfsConfigContent) {
        // Returns only the location blocks, rebuilt with a four-space indent for each location
        // line and eight spaces for its inner lines; any other text in the input is checked but
        // not kept.
        if (nfsConfigContent == null || nfsConfigContent.trim().isEmpty()) {
            throw new NginxConfigValidationException("nginx 配置内容不能为空");
        }

        // 验证花括号匹配
        int openBraces = 0;
        // Counts over every character, braces in comments included; for example, '}{' fails at the
        // first character with a negative count.
        for (char c : nfsConfigContent.toCharArray()) {
            if (c == '{') openBraces++;
            if (c == '}') openBraces--;
            if (openBraces < 0) {
                throw new NginxConfigValidationException("配置文件中存在多余的右大括号 '}'");
            }
        }
        if (openBraces > 0) {
            throw new NginxConfigValidationException("配置文件中存在未闭合的左大括号 '{'");
        }

        // 严格验证location块格式
        Pattern strictLocationPattern = Pattern.compile("\\s*location\\s+([^{]+?)\\s*\\{([^}]+)\\}", Pattern.DOTALL);
        // The strict pattern needs a non-empty body without '}'. A block with an inner block, such
        // as 'location /a { if ($x) { return 403; } }', matches only up to the inner '}' and
        // leaves ' }' behind, which fails below as an incomplete block.
        Matcher strictMatcher = strictLocationPattern.matcher(nfsConfigContent);
        String remainingContent = nfsConfigContent;

        // 移除所有有效的location块
        while (strictMatcher.find()) {
            // String.replace removes every copy of the matched text, so identical blocks disappear
            // together; the matcher keeps scanning the original string.
            remainingContent = remainingContent.replace(strictMatcher.group(), "");
        }

        // 检查剩余内容中是否有不完整或错误的location块
        remainingContent = remainingContent.trim();
        if (!remainingContent.isEmpty()) {
            // Leftover text that mentions 'location' anywhere, even in a comment, is rejected.
            // Leftover text with no braces and no 'location', such as a stray directive, passes
            // and is then left out of the output.
            if (remainingContent.contains("location")) {
                throw new NginxConfigValidationException(
                        "发现格式不正确的location块配置:\n" + remainingContent
                );
            }
            if (remainingContent.contains("{") || remainingContent.contains("}")) {
                throw new NginxConfigValidationException(
                        "发现不完整的配置块:\n" + remainingContent
                );
            }
        }

        StringBuilder formattedConfig = new StringBuilder();
        Matcher matcher = LOCATION_BLOCK_PATTERN.matcher(nfsConfigContent);

        boolean foundLocation = false;
        int locationCount = 0;

        // Block numbers are 1-based in snippet order and appear in every error message from the
        // two checks below.
        while (matcher.find()) {
            foundLocation = true;
            locationCount++;
            String path = matcher.group(1).trim();
            String blockContent = matcher.group(2);

            validateLocationPath(path, locationCount);
            validateLocationBlock(blockContent, path, locationCount);

            // normalizePath leaves "~" paths as given. Otherwise it turns "static" into
            // "/static"; a trailing slash stays, as it changes what nginx matches.
            formattedConfig.append("    location ").append(normalizePath(path)).append(" {\n");
            // Each kept line gets eight spaces of indent; blank lines are dropped and comment
            // lines are kept.
            String formattedBlock = formatLocationBlock(blockContent, locationCount);
            formattedConfig.append(formattedBlock);
            formattedConfig.append("    }\n\n");
        }

        if (!foundLocation) {
            throw new NginxConfigValidationException("配置必须包含至少一个有效的location块");
        }

        return formattedConfig.toString();
    }

    /**
     * 验证location路径格式
     */
    private static void validateLocationPath(String path, int locationIndex) {
        if (path == null || path.trim().isEmpty()) {
            throw new NginxConfigValidationException(
                    String.format("Location块 #%d: 路径不能为空", locationIndex)
            );
        }

        String trimmedPath = path.trim();
        // Only paths starting with '/' or '~' pass, so the '= /x' and '^~ /x' forms are rejected
        // here.
        if (!trimmedPath.startsWith("/") && !trimmedPath.startsWith("~")) {
            throw new NginxConfigValidationException(
                    String.format("Location块 #%d: 路径必须以/或~开头，当前路径: %s",
                            locationIndex, path)
            );
        }

        // '..' is rejected anywhere in the path, including inside a regex path such as '~ a..b'.
        if (trimmedPath.contains("..")) {
            throw new NginxConfigValidationException(
                    String.format("Location块 #%d: 路径不能包含'..'，当前路径: %s",
                            locationIndex, path)
            );
        }

        if (trimmedPath.contains("//")) {
            throw new NginxConfigValidationException(
                    String.format("Location块 #%d: 路径不能包含连续的//，当前路径: %s",
                            locationIndex, path)
            );
        }

        // Backslash and '|' count as illegal, so a regex path such as '~ \.(js|css)$' is rejected
        // even though it starts with '~'.
        if (trimmedPath.matches(".*[<>\"'|\\\\]+.*")) {
            throw new NginxConfigValidationException(
                    String.format("Location块 #%d: 路径包含非法字符，当前路径: %s",
                            locationIndex, path)
            );
        }
    }

    /**
     * 格式化location块内容
     */
    private static String formatLocationBlock(String blockContent, int locationIndex) {
        StringBuilder formatted = new StringBuilder();
        String[] lines = blockContent.trim().split("\n");

        // Each line is trimmed, and blank lines are left out so the rebuilt body has no gaps.
        for (String line : lines) {
            String trimmedLine = line.trim();
            if (!trimmedLine.isEmpty()) {
                if (trimmedLine.startsWith("#")) {
                    formatted.append("        ").append(trimmedLine).append("\n");
                } else {
                    if (!trimmedLine.endsWith(";")) {
                        trimmedLine += ";";
                    }
                    formatted.append("        ").append(trimmedLine).append("\n");
                }
            }
        }

        return formatted.toString();
    }

    /**
     * 规范化路径格式
     */
    private static String normalizePath(String path) {
        String trimmedPath = path.trim();
        if (trimmedPath.startsWith("~")) {
            return trimmedPath;
        }
        if (!trimmedPath.startsWith("/")) {
            trimmedPath = "/" + trimmedPath;
        }
        return trimmedPath;
    }

    // 自定义异常类
    private static class NginxConfigValidationException extends RuntimeException {
        /**
         * Thrown for every rule violation found in the snippet or the existing file; because it is
         * unchecked, it travels up to the per-server catch or the outer catch in syncNginxConfig.
         */
        public NginxConfigValidationException(String message) {
            super(message);
        }
    }

    /**
     * Writes the location section of one server block into the shared result builder: one existing
     * block per call in file order, then the leftovers once at the end. It removes snippet entries
     * from newLocationBlocks as they are used, so what remains at the end is exactly the set of
     * new paths, and the map is spent after one run.
     */
    private static class LocationBlockProcessor {
        private final StringBuilder result;
        private final Map<String, String> newLocationBlocks;
        /**
         * Paths already handled. A later existing block with the same normalized path is dropped,
         * though its beforeContent is kept; '/api' and the visitstatic path are not tracked here.
         */
        private final Set<String> processedPaths = new HashSet<>();
        /**
         * Set once the snippet's /api/file/visitstatic block has been placed in front of /api, so
         * an existing one met later is dropped and processRemainingBlocks does not add it again.
         */
        private boolean visitstaticAdded = false;

        public LocationBlockProcessor(StringBuilder result, Map<String, String> newLocationBlocks) {
            this.result = result;
            this.newLocationBlocks = newLocationBlocks;
        }

        public void processLocationBlock(String beforeContent, String locationPath, String locationBlock) {
            // The existing /api block is replaced by the snippet's, if it has one, and otherwise
            // kept. A new /api/file/visitstatic block is placed just before it; an existing one is
            // kept where it is unless the snippet brings its own.
            if ("/api".equals(locationPath)) {
                // 处理 /api location 块
                processApiLocation(beforeContent, locationBlock);
            } else if (!"/api/file/visitstatic".equals(locationPath)) {
                // 处理其他location块（排除visitstatic）
                processNormalLocation(beforeContent, locationPath, locationBlock);
            } else {
                // Text before an existing visitstatic block is always kept. The block itself is
                // dropped when the snippet supplies one, because that one is placed before /api or
                // at the end.
                result.append(beforeContent);
                if (!visitstaticAdded && !newLocationBlocks.containsKey("/api/file/visitstatic")) {
                    result.append(locationBlock);
                }
            }
        }

        private void processApiLocation(String beforeContent, String locationBlock) {
            result.append(beforeContent);
            // With several /api blocks in a server, only the first gets the snippet's visitstatic
            // and /api text; later ones are kept as they are, because both entries are gone from
            // the map by then.
            if (newLocationBlocks.containsKey("/api/file/visitstatic")) {
                result.append(newLocationBlocks.get("/api/file/visitstatic")).append("\n\n");
                newLocationBlocks.remove("/api/file/visitstatic");
                visitstaticAdded = true;
            }
            // remove both fetches and consumes the snippet's /api block; a newline follows it
            // because the stored text is trimmed.
            result.append(newLocationBlocks.containsKey("/api") ? newLocationBlocks.remove("/api") + "\n" : locationBlock);
        }

        private void processNormalLocation(String beforeContent, String locationPath, String locationBlock) {
            // Whitespace-only gaps are skipped, because the location pattern already takes the
            // surrounding whitespace into each block.
            if (!beforeContent.trim().isEmpty()) {
                result.append(beforeContent);
            }

            if (!processedPaths.contains(locationPath)) {
                processedPaths.add(locationPath);
                // For example, an existing 'location /static/ {...}' normalizes to '/static' and
                // meets the snippet key '/static', so the snippet text replaces the whole block,
                // including any comment lines above it.
                String matchingPath = findMatchingPath(locationPath, newLocationBlocks.keySet());
                if (matchingPath != null) {
                    result.append(newLocationBlocks.get(matchingPath)).append("\n");
                    newLocationBlocks.remove(matchingPath);
                } else {
                    result.append(locationBlock);
                }
            }
        }

        public void processRemainingBlocks(String remainingContent) {
            // If no /api block was met, the snippet's visitstatic block goes first among the
            // appended blocks.
            if (!visitstaticAdded && newLocationBlocks.containsKey("/api/file/visitstatic")) {
                result.append("    ").append(newLocationBlocks.get("/api/file/visitstatic")).append("\n\n");
                newLocationBlocks.remove("/api/file/visitstatic");
            }

            if (!newLocationBlocks.isEmpty()) {
                // Remaining entries are snippet paths with no existing counterpart, appended in
                // snippet order with four spaces before each 'location' line.
                for (String newLocation : newLocationBlocks.values()) {
                    result.append("    ").append(newLocation).append("\n\n");
                }
            }

            // The tail after the last location holds the server's closing brace, so new blocks
            // stay inside the server. When the server has no location at all, the tail is the
            // whole body, and new blocks land before its directives.
            if (!remainingContent.trim().isEmpty()) {
                result.append(remainingContent);
            }
        }
    }
}

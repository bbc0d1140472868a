package weaver.monitor.robot.server.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.util.UtilShell;

/**
 * 按时间压缩日志
 * 每过1小时就会压缩一次
 * 压缩后的文件存放在 logs/ 目录下
 */
public class NginxLogArchiver {
    // 日志主体
    private final static Logger logger = Logger.getLogger(NginxLogArchiver.class);

    //nginx 日志文件
    private static String nginxLogFile = "";
    //压缩文件存储目录
    private static String archiveDir = "";


    /**
     * 打包访问日志 logs/access.log
     *
     * @throws IOException
     */
    public static void archiveNginxLog() throws IOException {
        // windows 下不处理
        if (SystemUtils.IS_OS_WINDOWS) {
            return;
        }

        //获取目录
        for (ServerInfo serverInfo : ServerInfoManager.getInstance().getAllServerInfos()) {
            //只处理类型为 around_server 的 nginx
            if (!serverInfo.getServertype().equals("around_server")) {
                continue;
            }
            if (!serverInfo.getServerName().equals("nginx")) {
                continue;
            }

            // These static fields are overwritten for each matching server, e.g. dir /opt/nginx
            // gives /opt/nginx/logs/access.log.
            nginxLogFile = serverInfo.getServerDir() + File.separator + "logs" + File.separator + "access.log";
            archiveDir = serverInfo.getServerDir() + File.separator + "logs";

            // 创建压缩目录
            Path archiveDirPath = Paths.get(archiveDir);
            if (!Files.exists(archiveDirPath)) {
                Files.createDirectories(archiveDirPath);
            }

            // 定义压缩文件路径
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String archiveFilePath;
            do {
                archiveFilePath = archiveDir + File.separator + "nginx-access-log-" +
                        dateFormat.format(new Date()) + "-" + DailyResetCounterUtil.getDailyIncrement() +
                        ".log.gz";
            } while (Files.exists(Paths.get(archiveFilePath)));

            // 检查原始日志文件是否存在且非空
            if (!Files.exists(Paths.get(nginxLogFile)) || Files.size(Paths.get(nginxLogFile)) == 0) {
                logger.info("Nginx access.log 不存在，跳过归档操作");
                continue;
            }

            // 3. 原子化重命名（立即锁定文件）
            Path pendingFile = Paths.get(nginxLogFile.toString() + "." + System.currentTimeMillis() + ".pending");
            // After the rename nginx keeps writing through its open descriptor into the .pending
            // file until it reopens. If the filesystem cannot move atomically, the IOException
            // leaves the method and later servers are not processed.
            Files.move(Paths.get(nginxLogFile), pendingFile, StandardCopyOption.ATOMIC_MOVE);

            // The try starts only after the move; the finally removes the pending file unless
            // archiving or the signal failed, or nginx wrote to it after it was copied.
            boolean keepPending = false;
            long archived = 0;
            try {
                // 4. 立即创建新日志文件
                Files.createFile(Paths.get(nginxLogFile));
                // 4.通知 nginx 重新打开日志文件
                String shell = "kill -USR1 $(cat " + archiveDir + "/nginx.pid)";
                UtilShell.getInstance();
                UtilShell.doLinuxShellByJava(shell, true);
                // 5. 执行压缩归档
                if (Files.size(pendingFile) > 0) {
                    // Closing the GZIP stream writes the trailer.
                    try (GZIPOutputStream gzos = new GZIPOutputStream(Files.newOutputStream(Paths.get(archiveFilePath)));
                         InputStream in = Files.newInputStream(pendingFile)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            gzos.write(buffer, 0, len);
                            archived += len;
                        }
                    }
                    logger.info("Log archived: " + archiveFilePath);
                } else {
                    logger.info("Empty log skipped");
                }
                keepPending = Files.size(pendingFile) > archived;
            } catch (IOException e) {
                logger.error("Archiving failed", e);
                keepPending = true;
            } finally {
                // 6. 清理临时文件
                try {
                    // Skipped when compression or the signal failed, or lines came after the copy,
                    // so the pending content is kept.
                    if (!keepPending) {
                        Files.deleteIfExists(pendingFile);
                    }
                } catch (IOException e) {
                    logger.warn("Temp file cleanup failed", e);
                }
            }

        }

    }

    /**
     * 清除工作目录下的脏数据
     * 通过文件夹名称确认
     */
    public void clearDirtyDir() {
        String property = System.getProperty("user.dir");

        deleteFolders(property);

    }

    /**
     * Only direct children of the directory are checked, and nothing below them is. A missing path
     * or a failed listing returns without deleting anything.
     */
    public static void deleteFolders(String directoryPath) {
        File directory = new File(directoryPath);
        if (!directory.exists() || !directory.isDirectory()) {
            logger.error("指定路径不是目录或不存在: " + directoryPath);
            return;
        }

        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        // 第一遍：删除所有符合条件的文件夹
        for (File file : files) {
            if (file.isDirectory()) {
                String folderName = file.getName();
                if (isTargetFolder(folderName)) {
                    deleteFolder(file);
                    logger.info("已删除文件夹: " + file.getAbsolutePath());
                }
            }
        }


        // 第二遍：删除符合条件的文件
        for (File file : files) {
            if (!file.isDirectory()) {
                String fileName = file.getName();
                if (isTargetFolder(fileName)) {
                    deleteFile(file);
                    logger.info("已删除文件: " + file.getAbsolutePath());
                }
            }
        }
    }


    /**
     * Example: "20241234" and "nginx-access-log-a.zip" match; "2024123" and "20261234" do not.
     */
    private static boolean isTargetFolder(String folderName) {
        // 匹配规则：1.2024/2025开头的8位数字  2.nginx-access-log开头的zip文件
        return Pattern.matches("^(?:(2024|2025)\\d{4}|nginx-access-log.*\\.zip)$", folderName);
    }

    /**
     * Children are deleted first because Files.delete fails on a non-empty directory. Errors are
     * logged and never thrown.
     */
    private static void deleteFolder(File folder) {
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteFolder(file);
                }
            }
        }
        try {
            Files.delete(folder.toPath());
        } catch (IOException e) {
            logger.error("删除失败: " + folder.getAbsolutePath());
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * A failure logs only the message, without the stack trace, and is not rethrown.
     */
    public static void deleteFile(File file) {
        try {
            Files.delete(file.toPath());
            logger.info("文件删除成功: " + file.getAbsolutePath());
        } catch (IOException e) {
            logger.error("文件删除失败: " + file.getAbsolutePath());
            logger.error(e.getMessage());
        }
    }
}

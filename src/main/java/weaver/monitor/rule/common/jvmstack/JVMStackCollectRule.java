package weaver.monitor.rule.common.jvmstack;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.db.ConcurrentInfo;

/**
 * Counts the threads of a thread dump and records them as a thread-count sample of the server.
 */
public class JVMStackCollectRule {

    /**
     * Threads: every Java thread of the dump; user: those that are not daemons; idle: those waiting
     * (WAITING or TIMED_WAITING); weaver: those with a weaver frame on their stack; deadlocks:
     * the deadlocks the dump reports.
     */
    public void caculateAndSaveConcurrentInfo(String serverId, File jstackFile) throws IOException {
        List<String> lines = Files.readAllLines(jstackFile.toPath(), StandardCharsets.UTF_8);
        int threads = 0;
        int user = 0;
        int idle = 0;
        int weaver = 0;
        int deadlocks = 0;
        // inThread: in a Java thread of the dump's list (its header names its priority; the
        // JVM's own threads and the deadlock report's lists do not)
        boolean inThread = false;
        boolean weaverFrame = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if (line.startsWith("\"")) {
                inThread = line.contains(" prio=");
                weaverFrame = false;
                if (inThread) {
                    threads++;
                    if (!line.contains(" daemon ")) {
                        user++;
                    }
                }
            } else if (trimmed.startsWith("Found one Java-level deadlock")) {
                deadlocks++;
                inThread = false;
            } else if (!inThread) {
                continue;
            } else if (trimmed.startsWith("java.lang.Thread.State: WAITING") || trimmed.startsWith("java.lang.Thread.State: TIMED_WAITING")) {
                idle++;
            } else if (!weaverFrame && (trimmed.startsWith("at weaver.") || trimmed.startsWith("at com.weaver."))) {
                weaver++;
                weaverFrame = true;
            }
        }
        ConcurrentInfo info = new ConcurrentInfo();
        info.setInfoTime(new Date());
        info.setThreadCount(threads);
        info.setUserThreadCount(user);
        info.setIdleThreadCount(idle);
        info.setWeaverThreadCount(weaver);
        info.setDeadlockCount(deadlocks);
        BaseDbService.getInstance().insertConcurrentInfo(info, serverId);
    }
}

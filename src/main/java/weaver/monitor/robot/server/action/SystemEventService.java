package weaver.monitor.robot.server.action;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;

/**
 * Sends the lines added to the system log since the previous watch() as system events.
 * The log is the system property "system.event.log", else /var/log/syslog.
 */
public class SystemEventService {
    private static final Logger logger = LogManager.getLogger(SystemEventService.class);

    private static final SystemEventService INSTANCE = new SystemEventService();

    private static final String DEFAULT_LOG = "/var/log/syslog";

    /** Byte offset already read; -1 until the first call records the end of the file. */
    private long position = -1;

    private SystemEventService() {
    }

    public static SystemEventService getInstance() {
        return INSTANCE;
    }

    /**
     * Sends each complete new line of the log as one event; an unfinished last line waits for
     * the next call.
     */
    public void watch() {
        Path file = Paths.get(System.getProperty("system.event.log", DEFAULT_LOG));
        try {
            if (!Files.isRegularFile(file)) {
                return;
            }
            long size = Files.size(file);
            if (position < 0) {
                position = size;
                return;
            }
            if (size < position) {
                position = 0;
            }
            if (size == position) {
                return;
            }
            readFrom(file, size);
        } catch (Exception e) {
            logger.error("read system log " + file + " failed", e);
        }
    }

    /**
     * Reads from position up to size, sending each line and moving position past it.
     */
    private void readFrom(Path file, long size) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            channel.position(position);
            InputStream in = new BufferedInputStream(Channels.newInputStream(channel));
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            long read = position;
            int b;
            while (read < size && (b = in.read()) != -1) {
                read++;
                if (b != '\n') {
                    line.write(b);
                    continue;
                }
                String text = line.toString(StandardCharsets.UTF_8);
                if (text.endsWith("\r")) {
                    text = text.substring(0, text.length() - 1);
                }
                line.reset();
                if (!text.trim().isEmpty()) {
                    send(text);
                }
                position = read;
            }
        }
    }

    private void send(String line) {
        JSONObject data = new JSONObject();
        data.put("eventType", "syslog");
        data.put("eventContent", line);
        data.put("eventTime", System.currentTimeMillis() / 1000L);
        SendMsgProcessor.getInstance().sendDataToServer("server", "SystemEventPacketHandler", data);
    }
}

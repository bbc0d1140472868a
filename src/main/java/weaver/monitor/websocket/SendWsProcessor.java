package weaver.monitor.websocket;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import weaver.monitor.log.Logger;

/**
 * The monitor's websocket: a page connects to /websocket/&lt;target page&gt; and gets the lines
 * sent to that target page while it stays connected.
 */
public class SendWsProcessor extends TextWebSocketHandler {

    public static final String PATH = "/websocket/";

    private static final Logger logger = Logger.getLogger(SendWsProcessor.class);

    private static final SendWsProcessor INSTANCE = new SendWsProcessor();

    private final Map<String, Set<WebSocketSession>> sessions = new ConcurrentHashMap<>();

    public static SendWsProcessor getInstance() {
        return INSTANCE;
    }

    /**
     * Sends the message to every page connected as that target page; nothing when none is.
     */
    public void sendWebsocket(String targetId, String message) {
        for (WebSocketSession session : sessions.getOrDefault(targetId, Set.of())) {
            synchronized (session) {
                try {
                    if (session.isOpen()) {
                        session.sendMessage(new TextMessage(message));
                    }
                } catch (IOException e) {
                    logger.error("websocket {}: {}", targetId, e.getMessage());
                }
            }
        }
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        sessions.computeIfAbsent(targetPage(session), key -> ConcurrentHashMap.newKeySet()).add(session);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        sessions.getOrDefault(targetPage(session), Set.of()).remove(session);
    }

    private static String targetPage(WebSocketSession session) {
        String path = session.getUri().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }
}

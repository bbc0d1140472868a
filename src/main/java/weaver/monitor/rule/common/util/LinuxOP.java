package weaver.monitor.rule.common.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class LinuxOP {

    /**
     * The first port from fromPort on that nothing listens on the machine with this ip, or 0 when
     * every port up to 65535 is taken.
     */
    public static int getAvailablePort(String ip, int fromPort) {
        for (int port = fromPort; port <= 65535; port++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, port), 500);
            } catch (IOException e) {
                return port;
            }
        }
        return 0;
    }
}

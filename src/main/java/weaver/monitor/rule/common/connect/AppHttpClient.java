package weaver.monitor.rule.common.connect;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP calls from the monitor to the application servers it watches.
 */
public class AppHttpClient {

    private static final AppHttpClient INSTANCE = new AppHttpClient();

    private final CloseableHttpClient client = HttpClients.createDefault();

    public static AppHttpClient getInstance() {
        return INSTANCE;
    }

    /**
     * The body of a GET answered with 200, or null for any other answer.
     */
    public String httpGet(String url, String charset, RequestConfig requestConfig) throws IOException {
        HttpGet get = new HttpGet(url);
        get.setConfig(requestConfig);
        try (CloseableHttpResponse response = client.execute(get)) {
            String body = EntityUtils.toString(response.getEntity(), charset);
            return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? body : null;
        }
    }
}

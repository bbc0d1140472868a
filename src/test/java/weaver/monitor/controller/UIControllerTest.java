package weaver.monitor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;
import weaver.monitor.rule.common.ui.BaseControl;

/**
 * The front controller: login first, then the first control that answers, and no answer while the
 * database compacts.
 */
class UIControllerTest extends MonitorTestBase {

    @Test
    void operationsNeedLoginAndGoToTheControlThatAnswers() throws Exception {
        HttpResponse<String> anonymous = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + webPort + "/echo.json")).POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(401, anonymous.statusCode());

        UIController.register(new BaseControl() {
            @Override
            public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> body) {
                return "echo.json".equals(operation) ? body : null;
            }
        });
        assertEquals("{\"a\":1}", postJson("echo.json", "{\"a\":1}").body());
        assertEquals(404, postJson("nobody.json", "{}").statusCode());
        UIController.isShutDown = true;
        try {
            assertEquals(503, postJson("echo.json", "{}").statusCode());
        } finally {
            UIController.isShutDown = false;
        }
    }
}

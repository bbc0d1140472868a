package weaver.monitor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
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

    private static final BaseControl ECHO = new BaseControl() {
        @Override
        public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> body) {
            return "echo.json".equals(operation) ? body : null;
        }
    };

    @Test
    void operationsNeedLoginAndGoToTheControlThatAnswers() throws Exception {
        HttpResponse<String> anonymous = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + webPort + "/echo.json")).POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(401, anonymous.statusCode());

        UIController.register(ECHO);
        assertEquals("{\"a\":1}", postJson("echo.json", "{\"a\":1}").body());
        assertEquals(404, postJson("nobody.json", "{}").statusCode());
        UIController.isShutDown = true;
        try {
            assertEquals(503, postJson("echo.json", "{}").statusCode());
        } finally {
            UIController.isShutDown = false;
        }
    }

    // fault: on a form-login session an operation runs only with the session's CSRF token
    @Test
    void aFormLoginSessionNeedsItsCsrfToken() throws Exception {
        UIController.register(ECHO);
        CookieManager cookies = new CookieManager();
        HttpClient browser = HttpClient.newBuilder().cookieHandler(cookies).build();
        String base = "http://127.0.0.1:" + webPort;
        browser.send(HttpRequest.newBuilder(URI.create(base + "/login")).build(), HttpResponse.BodyHandlers.discarding());
        HttpResponse<String> login = browser.send(HttpRequest.newBuilder(URI.create(base + "/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=admin&password=" + URLEncoder.encode(ADMIN_PASSWORD, StandardCharsets.UTF_8)
                        + "&_csrf=" + token(cookies))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, login.statusCode());

        HttpRequest.Builder echo = HttpRequest.newBuilder(URI.create(base + "/echo.json")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"a\":1}"));
        assertEquals(403, browser.send(echo.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        assertEquals("{\"a\":1}", browser.send(echo.header("X-XSRF-TOKEN", token(cookies)).build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    private static String token(CookieManager cookies) {
        return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("XSRF-TOKEN")).map(HttpCookie::getValue).findFirst().orElse("");
    }
}

package weaver.monitor.controller;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.annotation.PostConstruct;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.DependsOn;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import weaver.monitor.rule.UpDockerController;
import weaver.monitor.rule.UpToolsController;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.upgrade.microup.UpBatchStateHandler;

/**
 * The front controller of the web pages: every *.json request goes to the registered controls in
 * turn (those that controls.properties lists, made at start), and the first answer that is not null is the
 * reply.
 */
@RestController
@DependsOn("springContextUtil")
public class UIController {

    /**
     * Set while the database compacts; requests are refused meanwhile.
     */
    public static volatile boolean isShutDown = false;

    private static final List<BaseControl> CONTROLS = new ArrayList<>();

    public static final String CONTROL_LIST = "controls.properties";

    private final UpToolsController upToolsController = new UpToolsController();

    private final UpDockerController upDockerController = new UpDockerController();

    public static void register(BaseControl control) {
        CONTROLS.add(control);
    }

    @PostConstruct
    public void registerControls() throws IOException, ReflectiveOperationException {
        Properties list = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(CONTROL_LIST)) {
            list.load(in);
        }
        for (String className : new TreeSet<>(list.stringPropertyNames())) {
            register((BaseControl) Class.forName(className).getDeclaredConstructor().newInstance());
        }
    }

    @RequestMapping("/{operation:.+\\.json}")
    public ResponseEntity<String> handle(@PathVariable String operation, HttpServletRequest request, HttpServletResponse response,
                                         @RequestBody(required = false) String body) {
        if (isShutDown) {
            return ResponseEntity.status(503).body("{\"status\":false,\"msg\":\"the database is compacting\"}");
        }
        Map<String, Object> requestBody = body == null || body.trim().isEmpty() ? new HashMap<>() : JSON.parseObject(body);
        if (operation.contains("_uptools_")) {
            return ResponseEntity.ok(upToolsController.doMethod(upgradeParameters(operation, request, requestBody), request).toJSONString());
        }
        if (operation.startsWith("emonitorBatchUp_")) {
            return ResponseEntity.ok(UpBatchStateHandler.getInstance().doMethod(upgradeParameters(operation, request, requestBody).get("type"), request).toJSONString());
        }
        if (operation.startsWith("emonitorUp_")) {
            return ResponseEntity.ok(upDockerController.doMethod(upgradeParameters(operation, request, requestBody), request).toJSONString());
        }
        for (BaseControl control : CONTROLS) {
            Object answer = control.doPost(operation, request, response, requestBody);
            if (answer != null) {
                return ResponseEntity.ok(JSON.toJSONString(answer));
            }
        }
        return ResponseEntity.notFound().build();
    }

    /**
     * The parameters of an upgrade dispatcher: the request's parameters and body, each also set
     * as a request attribute, and "type", the action.
     */
    private static HashMap<String, String> upgradeParameters(String operation, HttpServletRequest request, Map<String, Object> requestBody) {
        HashMap<String, String> reqPar = new HashMap<>();
        request.getParameterMap().forEach((name, values) -> reqPar.put(name, values[0]));
        requestBody.forEach((name, value) -> reqPar.put(name, value == null ? null : String.valueOf(value)));
        reqPar.forEach(request::setAttribute);
        reqPar.put("type", operation);
        return reqPar;
    }
}

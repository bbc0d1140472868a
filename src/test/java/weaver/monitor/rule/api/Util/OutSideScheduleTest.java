package weaver.monitor.rule.api.Util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.hutool.http.HttpUtil;
import standin.nacos.NacosStandIn;
import standin.outside.OutsideServicesStandIn;
import weaver.monitor.MonitorTestBase;

/**
 * OutSideSchedule pushes what the monitor knows to the outside services, each at its setting.
 */
class OutSideScheduleTest extends MonitorTestBase {

    private static final String[] KEYS = {"security.service.url", "data.model.url", "cloud.store.url", "contract.service.url", "nacos.addr", "dockerEnv"};

    private HttpServer outside;
    private HttpServer nacos;

    @BeforeEach
    void services() throws Exception {
        OutsideServicesStandIn.RECEIVED.clear();
        outside = OutsideServicesStandIn.start(0);
        nacos = NacosStandIn.start(0);
        String base = "http://127.0.0.1:" + outside.getAddress().getPort();
        System.setProperty("security.service.url", base + "/security");
        System.setProperty("data.model.url", base + "/datamodel");
        System.setProperty("cloud.store.url", base + "/cloudstore");
        System.setProperty("contract.service.url", base + "/contract");
        System.setProperty("nacos.addr", "127.0.0.1:" + nacos.getAddress().getPort());
        String machine = machineFor("127.0.0.1");
        registerServer("os-ecode", machine, "weaver-ecode-service", "E10_MICRO", "/opt/ecode", 8121);
        registerServer("os-eb", machine, "weaver-ebuilder-runtime-service", "E10_MICRO", "/opt/eb", 8122);
        jdbcTemplate.update("update server_info set data_id = 'os-eb.properties' where id = 'os-eb'");
        HttpUtil.post("http://127.0.0.1:" + nacos.getAddress().getPort() + "/nacos/v1/cs/configs",
                "dataId=os-eb.properties&group=DEFAULT_GROUP&content=eb.mode%3Dcluster");
    }

    @AfterEach
    void stop() {
        outside.stop(0);
        nacos.stop(0);
        for (String key : KEYS) {
            System.clearProperty(key);
        }
        jdbcTemplate.update("delete from server_info where id like 'os-%'");
    }

    private String received(String path) {
        List<String> found = OutsideServicesStandIn.RECEIVED.stream().filter(line -> line.startsWith(path + " ")).collect(Collectors.toList());
        assertEquals(1, found.size(), path + " in " + OutsideServicesStandIn.RECEIVED);
        return found.get(0);
    }

    @Test
    void pushesToEachService() {
        ruleScheduler.getRule(OutSideSchedule.class.getName()).process();
        assertTrue(received("/security/serverList").contains("\"id\":\"os-ecode\",\"serverName\":\"weaver-ecode-service\",\"ip\":\"127.0.0.1\",\"port\":\"8121\""));
        assertTrue(received("/security/ecVersion").contains("\"weaver-ebuilder-runtime-service\",\"weaver-ecode-service\""));
        assertTrue(received("/security/hostAndRefList").contains("127.0.0.1:8122"));
        assertTrue(received("/datamodel").contains("\"dataId\":\"os-eb.properties\",\"config\":\"eb.mode=cluster\""));
        assertTrue(received("/cloudstore").contains("os-ecode"));
        assertTrue(received("/contract").contains("os-eb"));
    }

    @Test
    void aSecurityServiceThatIsDownStopsOnlyItsOwnPushes() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("security.service.url", "http://127.0.0.1:" + free.getLocalPort() + "/security");
        }
        ruleScheduler.getRule(OutSideSchedule.class.getName()).process();
        assertEquals(3, OutsideServicesStandIn.RECEIVED.size(), OutsideServicesStandIn.RECEIVED.toString());
        received("/contract");
    }

    @Test
    void nothingIsPushedInDocker() {
        System.setProperty("dockerEnv", "1");
        ruleScheduler.getRule(OutSideSchedule.class.getName()).process();
        assertTrue(OutsideServicesStandIn.RECEIVED.isEmpty());
    }
}

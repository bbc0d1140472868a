package weaver.monitor.upgrade.microup;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.SpringContextUtil;

/**
 * The upgrade tools: the database test tool and the sharding manager, on the monitor's database
 * (tables up_db_test and up_sharding_info), and the AI licence info from the licence server. Each
 * answers {status: 1 or 0, message, ...}; inputs are request attributes.
 */
public class UpToolsHandler {

    protected Logger logger = LogManager.getLogger("weaver.monitor.upgrade");

    /**
     * The result of the last database test, until the tool is closed.
     */
    private volatile JSONObject dbTestResult;

    private JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    private static String attribute(HttpServletRequest request, String name) {
        Object value = request.getAttribute(name);
        return value == null ? "" : value.toString().trim();
    }

    public JSONObject getDBTestToolsAvailable(HttpServletRequest request) {
        try {
            jdbc().queryForObject("select count(1) from up_db_test", Integer.class);
            JSONObject result = UpHelper.successed("数据库测试工具可以使用");
            result.put("available", "1");
            return result;
        } catch (Exception e) {
            logger.error("database test tool unavailable", e);
            return UpHelper.failed("数据库不可用：" + e.getMessage());
        }
    }

    /**
     * Writes testCount rows (1 to 10000) into up_db_test, reads them back and deletes them, timing
     * each step.
     */
    public JSONObject getDBTestWithParams(HttpServletRequest request) {
        int testCount;
        try {
            testCount = Integer.parseInt(attribute(request, "testCount"));
        } catch (NumberFormatException e) {
            return UpHelper.failed("testCount 必须是 1 到 10000 的整数");
        }
        if (testCount < 1 || testCount > 10000) {
            return UpHelper.failed("testCount 必须是 1 到 10000 的整数");
        }
        String testId = UUID.randomUUID().toString();
        try {
            JdbcTemplate jdbc = jdbc();
            long start = System.currentTimeMillis();
            for (int i = 0; i < testCount; i++) {
                jdbc.update("insert into up_db_test(test_id, test_value) values(?, ?)", testId, "row" + i);
            }
            long inserted = System.currentTimeMillis();
            int readCount = jdbc.queryForObject("select count(1) from up_db_test where test_id = ?", Integer.class, testId);
            long read = System.currentTimeMillis();
            jdbc.update("delete from up_db_test where test_id = ?", testId);
            long deleted = System.currentTimeMillis();
            JSONObject testResult = new JSONObject();
            testResult.put("testCount", testCount);
            testResult.put("readCount", readCount);
            testResult.put("insertMs", inserted - start);
            testResult.put("selectMs", read - inserted);
            testResult.put("deleteMs", deleted - read);
            dbTestResult = testResult;
            JSONObject result = UpHelper.successed("数据库测试完成");
            result.put("result", testResult);
            return result;
        } catch (Exception e) {
            logger.error("database test failed", e);
            return UpHelper.failed("数据库测试失败：" + e.getMessage());
        }
    }

    public JSONObject getDBTestResult(HttpServletRequest request) {
        JSONObject testResult = dbTestResult;
        if (testResult == null) {
            return UpHelper.failed("还没有数据库测试结果");
        }
        JSONObject result = UpHelper.successed("数据库测试结果");
        result.put("result", testResult);
        return result;
    }

    public JSONObject closeDBTestTools(HttpServletRequest request) {
        dbTestResult = null;
        return UpHelper.successed("数据库测试工具已关闭");
    }

    /**
     * Asks the licence server (setting license.server.url) for the AI licence.
     */
    public JSONObject getLicenseInfo4AI(HttpServletRequest request) {
        String url = SystemSetting.getRealProperty("license.server.url", "http://127.0.0.1:8098/license") + "/ai";
        HttpClient.HttpResult answer = HttpClient.doGetForLicense(url);
        if (answer.code != 200) {
            logger.warn("licence server {} answered {}: {}", url, answer.code, answer.entity);
            return UpHelper.failed("无法获取AI证书信息");
        }
        JSONObject result = UpHelper.successed("AI证书信息");
        result.put("licenseInfo", JSONObject.parse(answer.entity));
        return result;
    }

    public JSONObject getShardingManagerAvailable(HttpServletRequest request) {
        try {
            jdbc().queryForObject("select count(1) from up_sharding_info", Integer.class);
            JSONObject result = UpHelper.successed("分库分表工具可以使用");
            result.put("available", "1");
            return result;
        } catch (Exception e) {
            logger.error("sharding manager unavailable", e);
            return UpHelper.failed("数据库不可用：" + e.getMessage());
        }
    }

    public JSONObject getShardingInfoList(HttpServletRequest request) {
        JSONObject result = UpHelper.successed("牵引表列表");
        result.put("data", jdbc().queryForList(
                "select id as \"id\", table_name as \"tableName\", sharding_column as \"shardingColumn\","
                        + " sharding_num as \"shardingNum\", remark as \"remark\""
                        + " from up_sharding_info order by id"));
        return result;
    }

    /**
     * The entry's fields, or null when a required one (tableName, shardingColumn, shardingNum, a
     * positive number) is empty or wrong.
     */
    private static Object[] shardingFields(HttpServletRequest request) {
        String tableName = attribute(request, "tableName");
        String shardingColumn = attribute(request, "shardingColumn");
        int shardingNum;
        try {
            shardingNum = Integer.parseInt(attribute(request, "shardingNum"));
        } catch (NumberFormatException e) {
            return null;
        }
        if (StrUtil.isEmpty(tableName) || StrUtil.isEmpty(shardingColumn) || shardingNum < 1) {
            return null;
        }
        return new Object[] {tableName, shardingColumn, shardingNum, attribute(request, "remark")};
    }

    public JSONObject saveShardingInfo(HttpServletRequest request) {
        Object[] fields = shardingFields(request);
        if (fields == null) {
            return UpHelper.failed("表名、分片字段和分片数不能为空");
        }
        jdbc().update("insert into up_sharding_info(table_name, sharding_column, sharding_num, remark) values(?, ?, ?, ?)", fields);
        return UpHelper.successed("保存成功");
    }

    public JSONObject updateShardingInfo(HttpServletRequest request) {
        Object[] fields = shardingFields(request);
        if (fields == null) {
            return UpHelper.failed("表名、分片字段和分片数不能为空");
        }
        String id = attribute(request, "id");
        if (!StrUtil.isNumeric(id)) {
            return UpHelper.failed("牵引表不存在");
        }
        int updated = jdbc().update("update up_sharding_info set table_name = ?, sharding_column = ?, sharding_num = ?, remark = ?"
                + " where id = ?", fields[0], fields[1], fields[2], fields[3], id);
        return updated == 0 ? UpHelper.failed("牵引表不存在") : UpHelper.successed("更新成功");
    }

    public JSONObject deleteShardingInfo(HttpServletRequest request) {
        String id = attribute(request, "id");
        if (!StrUtil.isNumeric(id)) {
            return UpHelper.failed("牵引表不存在");
        }
        int deleted = jdbc().update("delete from up_sharding_info where id = ?", id);
        return deleted == 0 ? UpHelper.failed("牵引表不存在") : UpHelper.successed("删除成功");
    }

    public JSONObject closeUpShardingManagerTools(HttpServletRequest request) {
        return UpHelper.successed("分库分表工具已关闭");
    }
}

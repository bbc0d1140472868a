package weaver.monitor.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class JsonUtil {

    public static Map<String, Object> toObjectMap(String json) {
        return JSON.parseObject(json);
    }
}

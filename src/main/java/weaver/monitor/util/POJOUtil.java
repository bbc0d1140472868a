package weaver.monitor.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class POJOUtil {

    /**
     * The bean's properties as a map, by its getters.
     */
    public static Map<String, Object> beanToMap(Object bean) {
        return JSON.parseObject(JSON.toJSONString(bean));
    }
}

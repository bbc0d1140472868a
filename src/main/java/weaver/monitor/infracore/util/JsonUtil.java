package weaver.monitor.infracore.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * JSON text as plain maps and lists.
 */
public class JsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * A JSON object as a map whose nested objects are HashMaps and arrays ArrayLists.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toObjectMap(String json) throws Exception {
        return MAPPER.readValue(json, Map.class);
    }
}

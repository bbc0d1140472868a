/*
 * Gives every packet handler a JdbcTemplate taken from the Spring context at construction, plus
 * helpers that parse delimited text into ints and maps.
 */
package weaver.monitor.rule.netty.handler;

import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

public class BaseServerHandler {
    public JdbcTemplate jdbcTemplate ;
    public BaseServerHandler(){
      jdbcTemplate=   SpringContextUtil.getBean(JdbcTemplate.class);
    }
    /**
     * Needs exactly three @-separated parts or returns all defaults; a part that fails to parse
     * takes its own default, so "5@x@7" with 1, 2, 3 gives [5, 2, 7].
     */
    public int[] toInts(String str, int defaultInt1, int defaultInt2, int defaultInt3) {
        String[] strs = null;
        if (str != null) {
            strs = str.split("@");
        }
        if (strs != null && strs.length == 3) {
            return new int[]{toInt(strs[0], defaultInt1), toInt(strs[1], defaultInt2), toInt(strs[2], defaultInt3)};
        }
        return new int[]{defaultInt1, defaultInt2, defaultInt3};
    }
    private  int toInt(String str, int defaultInt) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
        }
        return defaultInt;
    }
    /**
     * Pairs without exactly one colon are skipped and a repeated key keeps its last value:
     * "a:1,b,a:2" gives {a=2}; a string of only commas returns null.
     */
    public  Map<String, String> buildKeyMap(String keymapStr) {
        String[] keyValues = keymapStr.split(",");
        if (keyValues == null || keyValues.length == 0) {
            return null;
        }
        Map<String, String> keyMap = new HashMap<String, String>();
        for (String keyValue : keyValues) {
            String[] tmps = keyValue.split(":");
            if (tmps == null || tmps.length != 2) {
                continue;
            }
            keyMap.put(tmps[0], tmps[1]);
        }
        return keyMap;
    }
}

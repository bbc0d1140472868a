package weaver.monitor.monitorX.bean;

import java.util.Map;

import lombok.Data;

/**
 * A JVM memory sample of one server, in KB: heap used and committed, metaspace committed and used,
 * old generation used and capacity, and the young and full collection counts when known.
 */
@Data
public class MemInfo {
    private long currentTime;
    private long tUsed;
    private long tCommitted;
    private long mc;
    private long mu;
    private Double ou;
    private Double oc;
    private Integer ygc;
    private Integer fgc;

    /**
     * Reads a sample from a map keyed by the field names; the time is taken now when the map has none.
     */
    public static MemInfo mapToMemInfo(Map<String, ?> map) {
        MemInfo mem = new MemInfo();
        Object time = map.get("currentTime");
        mem.setCurrentTime(time == null ? System.currentTimeMillis() : toLong(time));
        mem.setTUsed(toLong(map.get("tUsed")));
        mem.setTCommitted(toLong(map.get("tCommitted")));
        mem.setMc(toLong(map.get("mc")));
        mem.setMu(toLong(map.get("mu")));
        mem.setOu(map.get("ou") == null ? null : Double.valueOf(String.valueOf(map.get("ou"))));
        mem.setOc(map.get("oc") == null ? null : Double.valueOf(String.valueOf(map.get("oc"))));
        mem.setYgc(map.get("ygc") == null ? null : Integer.valueOf(String.valueOf(map.get("ygc"))));
        mem.setFgc(map.get("fgc") == null ? null : Integer.valueOf(String.valueOf(map.get("fgc"))));
        return mem;
    }

    private static long toLong(Object value) {
        return (long) Double.parseDouble(String.valueOf(value));
    }
}

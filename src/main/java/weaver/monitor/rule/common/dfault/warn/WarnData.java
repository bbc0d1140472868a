package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * A warning check: what it finds for the machine or server named in the conditions, or null
 * when it has nothing to say.
 */
public interface WarnData {

    WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions);
}

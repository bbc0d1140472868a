package weaver.monitor.upgrade.microup.policy;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import weaver.monitor.upgrade.domain.SelectServerVO;

/**
 * How the selected services are split into upgrade batches.
 */
public interface Policy {

    LinkedHashMap<String, LinkedHashSet<SelectServerVO>> getResult(List<SelectServerVO> selectServerVOs) throws Exception;
}

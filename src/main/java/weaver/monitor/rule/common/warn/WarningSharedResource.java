package weaver.monitor.rule.common.warn;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import weaver.monitor.log.Logger;

/**
 * The warnings the checks found, waiting for WarningDataPushConsumer to send them.
 */
public class WarningSharedResource {

    private static final Logger logger = Logger.getLogger(WarningSharedResource.class);

    private static final Queue<WarnInfoDTO> MESSAGES = new ConcurrentLinkedQueue<>();

    public static void putMsg(WarnInfoDTO warnInfoDTO) {
        MESSAGES.offer(warnInfoDTO);
    }

    /**
     * The oldest waiting warning, or null when none waits.
     */
    public static WarnInfoDTO getMsg() {
        return MESSAGES.poll();
    }

    /**
     * Records a warning that goes out through at least one way.
     */
    public static void pushOp(WarnInfoDTO warnInfoDTO) {
        logger.info("warning sent: {}", warnInfoDTO);
    }
}

package weaver.monitor.rule.common.base.scan.exception;

/**
 * The robot of a machine can't be asked: it is not connected to the monitor.
 */
public class RobotStatusException extends Exception {

    public RobotStatusException(String message) {
        super(message);
    }
}

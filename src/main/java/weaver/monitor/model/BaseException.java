package weaver.monitor.model;

/**
 * A refusal to be shown to the page: its code ("500") and its message.
 */
public class BaseException extends RuntimeException {

    private final String code;

    public BaseException(String code, String message) {
        super(message);
        this.code = code;
    }
}

package weaver.monitor.controller;

import lombok.Data;

/**
 * The answer of a service step to a page: success, a code (0 for a success) and the data, or
 * the reason of a failure.
 */
@Data
public class JsonResponse {
    private int code;
    private boolean success;
    private Object data;
}

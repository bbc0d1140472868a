package weaver.monitor.rule.common.ui;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A control of the web pages: answers the operations it knows and null for the others.
 */
public abstract class BaseControl {

    public abstract Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
                                  Map<String, Object> requestBody);
}

// Stand-in of the host platform (request context: the current user is 1), for running the plugins here.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return "1";
    }

    public String getTraceId() {
        return traceId;
    }
}

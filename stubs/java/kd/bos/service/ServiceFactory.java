// Stand-in of the host platform (service lookup), for running the plugins here.
package kd.bos.service;

import kd.bos.log.api.OpLogService;

public class ServiceFactory {
    private static final OpLogService LOG_SERVICE = new OpLogService();

    /** The only service asked for here is ILogService. */
    public static <T> T getService(Class<T> type) {
        return type.cast(LOG_SERVICE);
    }
}

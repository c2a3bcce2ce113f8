// Stand-in of the host platform (service lookup), for running the plugins here.
package kd.bos.service;

import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogService;

public class ServiceFactory {
    private static final OpLogService LOG_SERVICE = new OpLogService();

    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return type.cast(LOG_SERVICE);
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}

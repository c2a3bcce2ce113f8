// Stand-in of the host platform (the operation log server: entries kept in memory), for running the plugins here.
package kd.bos.log.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OpLogService implements ILogService {
    /** Every entry added since the last reset, oldest first. */
    public static final List<OpLogAppInfo> LOGS = new CopyOnWriteArrayList<>();

    static {
        // Unlike the platform's operation log, which stores entries, this one keeps them only in
        // memory and drops them on every store reset.
        host.Store.onReset(LOGS::clear);
    }

    @Override
    public void addLog(OpLogAppInfo info) {
        LOGS.add(info);
    }
}

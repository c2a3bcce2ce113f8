// Stand-in of the host platform (operation log service), for running the plugins here.
package kd.bos.log.api;

public interface ILogService {
    void addLog(OpLogAppInfo info);
}

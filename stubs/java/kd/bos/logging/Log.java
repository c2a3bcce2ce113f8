// Stand-in of the host platform (logging), for running the plugins here.
package kd.bos.logging;

public interface Log {
    void info(String format, Object... args);

    void error(String message, Throwable t);

    void error(Throwable t);
}

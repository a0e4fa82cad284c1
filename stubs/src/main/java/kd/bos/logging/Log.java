/*
 * Stand-in for the host platform: a logger that writes to stderr.
 */
package kd.bos.logging;

public interface Log {

    void debug(String msg);

    void debug(String msg, Throwable e);

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable e);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);

    void error(String format, Object... args);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}

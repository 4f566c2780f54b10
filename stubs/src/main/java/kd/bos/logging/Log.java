// Stand-in of the host API (kd.bos): a logger.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable e);

    void debug(String message);
}

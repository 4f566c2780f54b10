// Stand-in of the host API (kd.bos): loggers that write to the standard error stream.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        // These loggers drop info and debug messages and print only warnings and errors to
        // standard error, unlike the host platform's loggers, which pass every level to its
        // configured logging.
        return new Log() {
            @Override
            public void info(String message, Object... args) {
            }

            @Override
            public void warn(String message) {
                System.err.println("WARN " + type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable e) {
                error(message + ": " + e);
            }

            @Override
            public void debug(String message) {
            }
        };
    }
}

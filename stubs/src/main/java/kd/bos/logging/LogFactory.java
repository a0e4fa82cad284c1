/*
 * Stand-in for the host platform: hands out loggers that print to stderr; debug lines only when the
 * system property log.debug is true.
 */
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        boolean debug = Boolean.getBoolean("log.debug");
        return new Log() {
            private void print(String level, String msg, Throwable e) {
                System.err.println(level + " " + name + " - " + msg);
                if (e != null) {
                    e.printStackTrace();
                }
            }

            private String format(String format, Object... args) {
                StringBuilder sb = new StringBuilder();
                int start = 0;
                int argIndex = 0;
                int at;
                while ((at = format.indexOf("{}", start)) >= 0 && argIndex < args.length) {
                    sb.append(format, start, at).append(args[argIndex++]);
                    start = at + 2;
                }
                return sb.append(format.substring(start)).toString();
            }

            private Throwable last(Object... args) {
                return args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
            }

            public void debug(String msg) { if (debug) { print("DEBUG", msg, null); } }
            public void debug(String msg, Throwable e) { if (debug) { print("DEBUG", msg, e); } }
            public void info(String msg) { print("INFO", msg, null); }
            public void info(String format, Object... args) { print("INFO", format(format, args), last(args)); }
            public void warn(String msg) { print("WARN", msg, null); }
            public void warn(String msg, Throwable e) { print("WARN", msg, e); }
            public void error(String msg) { print("ERROR", msg, null); }
            public void error(Throwable e) { print("ERROR", String.valueOf(e), e); }
            public void error(String msg, Throwable e) { print("ERROR", msg, e); }
            public void error(String format, Object... args) { print("ERROR", format(format, args), last(args)); }
            public boolean isDebugEnabled() { return debug; }
            // In this stub info is always enabled and debug follows only the log.debug system
            // property, unlike the platform's loggers, whose levels follow the logging
            // configuration.
            public boolean isInfoEnabled() { return true; }
        };
    }
}

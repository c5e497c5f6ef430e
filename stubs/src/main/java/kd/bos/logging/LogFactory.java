// Stand-in for the host platform (kd.bos): a logger that writes nothing, so the console shows only the pages.
package kd.bos.logging;

public final class LogFactory {
    private static final Log SILENT = new Log() {
        @Override
        public boolean isDebugEnabled() {
            return false;
        }

        @Override
        public void debug(String message, Object... args) {
        }

        @Override
        public void info(String message, Object... args) {
        }

        @Override
        public void warn(String message, Object... args) {
        }
    };

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return SILENT;
    }
}

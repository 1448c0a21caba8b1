// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                // This stub writes info at java.util.logging FINE, which the default logging setup
                // does not print, unlike the platform logger, which writes info at info level.
                logger.fine(message);
            }

            @Override
            public void error(String message, Throwable e) {
                logger.log(Level.SEVERE, message, e);
            }
        };
    }

    public static Log getLog(Class<?> type, String appId) {
        return getLog(type);
    }
}

package com.brabelia.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the server and the engine: one java.util.logging logger per context
 * ("com.brabelia." + context). Levels: 1 error, 3 info, 5 detail, 6 trace.
 */
public class LogManager {

    private static final Level[] LEVELS = {Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, Level.FINE, Level.FINEST};

    private LogManager() {
    }

    private static Logger getLogger(String context) {
        return Logger.getLogger("com.brabelia." + context); //$NON-NLS-1$
    }

    /** @return whether messages of the level (1 error ... 6 trace) are logged for the context */
    public static boolean isMessageToBeRecorded(String context, int level) {
        return getLogger(context).isLoggable(LEVELS[Math.max(0, Math.min(level, LEVELS.length - 1))]);
    }

    public static void logError(String context, Throwable e, String message) {
        getLogger(context).log(Level.SEVERE, message, e);
    }

    public static void logInfo(String context, String message) {
        getLogger(context).info(message);
    }

    public static void logDetail(String context, String message) {
        getLogger(context).fine(message);
    }

    /** Logs the parts of the message, joined by spaces, at the trace level. */
    public static void logTrace(String context, Object[] message) {
        Logger logger = getLogger(context);
        if (logger.isLoggable(Level.FINEST)) {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < message.length; i++) {
                text.append(i == 0 ? "" : " ").append(message[i]); //$NON-NLS-1$ //$NON-NLS-2$
            }
            logger.finest(text.toString());
        }
    }
}

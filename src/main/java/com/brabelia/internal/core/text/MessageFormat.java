package com.brabelia.internal.core.text;

/**
 * Formats a pattern with {0}-style arguments.
 */
public class MessageFormat {

    public static String format(String pattern, Object[] params) {
        return java.text.MessageFormat.format(pattern, params);
    }
}

package com.brabelia.core.util;

/**
 * Helpers about strings.
 */
public class StringUtil {

    /**
     * @return the text with every occurrence of the search string replaced, literally (no regular
     * expression)
     */
    public static String replaceAll(String text, String search, String replace) {
        return text == null || search == null || search.length() == 0 ? text : text.replace(search, replace);
    }
}

package com.brabelia.core.util;

/**
 * Checks of method arguments.
 */
public class ArgCheck {

    /**
     * @throws IllegalArgumentException if the value is null
     */
    public static void isNotNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("The argument may not be null"); //$NON-NLS-1$
        }
    }
}

package com.brabelia.core.util;

import com.brabelia.bridges.BridgesPlugin;

/**
 * Checks of method arguments.
 */
public class ArgCheck {

    /**
     * @throws IllegalArgumentException if the value is null
     */
    public static void isNotNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException(BridgesPlugin.Util.getString("ArgCheck.null_argument")); //$NON-NLS-1$
        }
    }
}

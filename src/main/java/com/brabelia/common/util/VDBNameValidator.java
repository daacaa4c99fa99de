package com.brabelia.common.util;

/**
 * Rules for the names in a VDB.
 */
public class VDBNameValidator {

    /** The source that every VDB holds for the query engine's own metadata. */
    public static final String SYSTEM_SOURCE = "System"; //$NON-NLS-1$

    /**
     * @return true if no source of a VDB may take the name (in any letter case)
     */
    public static boolean isSourceNameReserved(String name) {
        return SYSTEM_SOURCE.equalsIgnoreCase(name);
    }
}

package com.brabelia.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * The system-id check of a license: a license document names the product and the system it is
 * issued for, and holds only where that system id is accepted for that product. The ids accepted
 * are those listed in the resource <code>com/brabelia/core/systemids.properties</code> on the class
 * path (product name = system ids, separated by commas). None ships, so by default no id is
 * accepted.
 */
public class Plugin {

    static final String SYSTEM_IDS = "systemids.properties"; //$NON-NLS-1$

    /** @return whether the system id is accepted for the product */
    public static boolean isValid(String productName, String systemId) {
        if (productName == null || systemId == null || systemId.trim().length() == 0) {
            return false;
        }
        Properties ids = new Properties();
        try (InputStream in = Plugin.class.getResourceAsStream(SYSTEM_IDS)) {
            if (in == null) {
                return false;
            }
            ids.load(in);
        } catch (IOException e) {
            return false;
        }
        String accepted = ids.getProperty(productName);
        return accepted != null && Arrays.asList(accepted.trim().split("\\s*,\\s*")).contains(systemId.trim()); //$NON-NLS-1$
    }
}

package com.brabelia.core.util;

/**
 * Helpers for the keys of message bundles.
 */
public class I18nUtil {

    /**
     * @return the prefix of a class's keys in its bundle: its simple name and a dot (e.g.
     * "BridgeImportWizard.")
     */
    public static String getPropertyPrefix(Class clazz) {
        return ClassUtil.getSimpleClassName(clazz) + '.';
    }
}

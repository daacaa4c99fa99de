package com.brabelia.license;

import com.brabelia.core.util.BundleUtil;

/**
 * The messages of the license library (bundle <code>com.brabelia.license.i18n</code>).
 */
public class Messages {

    public static final BundleUtil UTIL = new BundleUtil("com.brabelia.license.i18n"); //$NON-NLS-1$

    public static String getString(String key, Object... args) {
        return UTIL.getString(key, args);
    }
}

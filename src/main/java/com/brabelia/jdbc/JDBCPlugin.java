package com.brabelia.jdbc;

import com.brabelia.core.util.BundleUtil;

/**
 * The messages of the JDBC driver.
 */
public class JDBCPlugin {

    public static final BundleUtil Util = new BundleUtil("com.brabelia.jdbc.i18n"); //$NON-NLS-1$
}

package com.brabelia.dqp.tools;

import com.brabelia.core.util.BundleUtil;

/**
 * The messages of the MMShell and its commands (<code>com/brabelia/dqp/tools/i18n.properties</code>).
 */
public class DQPToolsPlugin {

    public static final BundleUtil UTIL = new BundleUtil("com.brabelia.dqp.tools.i18n"); //$NON-NLS-1$
}

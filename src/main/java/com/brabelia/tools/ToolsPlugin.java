package com.brabelia.tools;

import com.brabelia.core.util.BundleUtil;

/**
 * The messages of the tool shell (<code>com/brabelia/tools/i18n.properties</code>).
 */
public class ToolsPlugin {

    public static final BundleUtil Util = new BundleUtil("com.brabelia.tools.i18n"); //$NON-NLS-1$
}

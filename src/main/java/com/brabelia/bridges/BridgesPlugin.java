package com.brabelia.bridges;

import com.brabelia.core.util.PluginUtil;

/**
 * The bridges plug-in: the messages and the log of the model import bridge
 * (<code>com/brabelia/bridges/i18n.properties</code>).
 */
public class BridgesPlugin {

    public static final String PLUGIN_ID = "com.brabelia.bridges"; //$NON-NLS-1$

    public static final PluginUtil Util = new PluginUtil(PLUGIN_ID, PLUGIN_ID + ".i18n"); //$NON-NLS-1$
}

package com.brabelia.bridges.ui;

import com.brabelia.core.util.PluginUtil;

/**
 * The constants of the bridges UI plug-in.
 */
public interface IBridgesUiConstants {

    String PLUGIN_ID = "com.brabelia.bridges.ui"; //$NON-NLS-1$

    /** Its messages (bundle <code>com/brabelia/bridges/ui/i18n.properties</code>) and its log. */
    PluginUtil UTIL = new PluginUtil(PLUGIN_ID, PLUGIN_ID + ".i18n"); //$NON-NLS-1$

    /** The extension points of the plug-in (declared in its plugin.xml). */
    interface ExtensionPoints {

        /** The <code>importerBridge</code> point: one extension per import bridge. */
        interface ImporterBridge {
        }
    }

    /** The plug-in's images (under its <code>icons</code> folder). */
    interface Images {
    }
}

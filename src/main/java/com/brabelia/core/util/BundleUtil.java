package com.brabelia.core.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the messages of one plugin from its resource bundle. Each plugin class holds one instance
 * (<code>ToolsPlugin.Util</code>, <code>DQPToolsPlugin.UTIL</code>, ...).
 */
public class BundleUtil {

    private final String bundleName;
    private ResourceBundle bundle;

    /**
     * @param bundleName the base name of the bundle, e.g. <code>com.brabelia.tools.i18n</code>
     */
    public BundleUtil(String bundleName) {
        this.bundleName = bundleName;
    }

    /**
     * @return the message of the key, with its <code>{n}</code> arguments filled when any are given,
     * or a marker naming the key when the bundle lacks it
     */
    public String getString(String key, Object... args) {
        String text;
        try {
            if (bundle == null) {
                bundle = ResourceBundle.getBundle(bundleName);
            }
            text = bundle.getString(key);
        } catch (MissingResourceException e) {
            return "<Missing message for key \"" + key + "\" in: " + bundleName + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}

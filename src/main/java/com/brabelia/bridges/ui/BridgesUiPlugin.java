package com.brabelia.bridges.ui;

import java.io.InputStream;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The bridges UI plug-in. Its files (plugin.xml, icons) lie in its package on the class path, and
 * its dialog settings are kept in memory. When it starts outside a running platform, which has no
 * extension registry, it sets up one and adds its plugin.xml to it.
 */
public class BridgesUiPlugin extends AbstractUIPlugin implements IBridgesUiConstants {

    private static BridgesUiPlugin plugin;

    private final IDialogSettings settings = new DialogSettings(PLUGIN_ID);

    public static synchronized BridgesUiPlugin getDefault() {
        if (plugin == null) {
            plugin = new BridgesUiPlugin();
            if (Platform.getExtensionRegistry() == null) {
                Object token = new Object();
                IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
                try (InputStream in = BridgesUiPlugin.class.getResourceAsStream("plugin.xml")) { //$NON-NLS-1$
                    registry.addContribution(in, new RegistryContributor(PLUGIN_ID, PLUGIN_ID, null, null), false, PLUGIN_ID, null, token);
                    RegistryFactory.setDefaultRegistryProvider(() -> registry);
                } catch (Exception e) {
                    UTIL.log(IStatus.ERROR, e, e.getMessage());
                }
            }
        }
        return plugin;
    }

    /**
     * @param path a path in the plug-in, e.g. <code>icons/full/wizban/importerWizard.gif</code>
     */
    public ImageDescriptor getImageDescriptor(String path) {
        return ImageDescriptor.createFromURL(BridgesUiPlugin.class.getResource(path));
    }

    /**
     * @see org.eclipse.ui.plugin.AbstractUIPlugin#getDialogSettings()
     */
    @Override
    public IDialogSettings getDialogSettings() {
        return settings;
    }
}

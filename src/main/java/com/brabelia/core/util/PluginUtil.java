package com.brabelia.core.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The messages and the log of one plug-in: {@link BundleUtil} plus a log. Outside a running
 * platform there is no platform log, so entries are written to the standard error stream.
 */
public class PluginUtil extends BundleUtil {

    private final String pluginId;

    /**
     * @param pluginId the plug-in's id, e.g. <code>com.brabelia.bridges</code>
     * @param bundleName the base name of its message bundle
     */
    public PluginUtil(String pluginId, String bundleName) {
        super(bundleName);
        this.pluginId = pluginId;
    }

    public void log(int severity, String message) {
        log(severity, null, message);
    }

    public void log(int severity, Throwable e, String message) {
        log(new Status(severity, pluginId, 0, message == null ? String.valueOf(e) : message, e));
    }

    /**
     * Writes the status, its children and their exceptions.
     */
    public void log(IStatus status) {
        String[] severities = {"OK", "INFO", "WARNING", "", "ERROR"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        int severity = status.getSeverity();
        System.err.println(pluginId + " " + (severity < severities.length ? severities[severity] : "CANCEL") //$NON-NLS-1$ //$NON-NLS-2$
                           + ": " + status.getMessage()); //$NON-NLS-1$
        if (status.getException() != null) {
            status.getException().printStackTrace();
        }
        IStatus[] children = status.getChildren();
        for (int i = 0; i < children.length; i++) {
            log(children[i]);
        }
    }
}

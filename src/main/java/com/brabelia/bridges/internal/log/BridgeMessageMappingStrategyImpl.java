package com.brabelia.bridges.internal.log;

import org.eclipse.core.runtime.IStatus;

/**
 * Maps the message levels of the conversion library (<code>ERROR</code>, <code>WARNING</code>,
 * others) to status severities.
 */
public class BridgeMessageMappingStrategyImpl {

    /**
     * @return the severity ({@link IStatus}) of a message of the level
     */
    public int getSeverity(String level) {
        if ("ERROR".equalsIgnoreCase(level)) { //$NON-NLS-1$
            return IStatus.ERROR;
        }
        return "WARNING".equalsIgnoreCase(level) ? IStatus.WARNING : IStatus.INFO; //$NON-NLS-1$
    }
}

/*
 * Validates a dialog selection: it passes only when it is non-empty and every entry is a container
 * that the model workspace maps to a model project.
 */
package com.brabelia.modeler.internal.ui.viewsupport;

import com.brabelia.modeler.core.ModelerCore;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

/**
 * Accepts a selection of projects and folders of model projects, which can hold models.
 */
public class ModelProjectSelectionStatusValidator implements ISelectionStatusValidator {

    /**
     * @see org.eclipse.ui.dialogs.ISelectionStatusValidator#validate(java.lang.Object[])
     */
    public IStatus validate(Object[] selection) {
        // An empty selection fails.
        boolean ok = selection.length > 0;
        for (int i = 0; ok && i < selection.length; i++) {
            // The instanceof check runs first, so the cast only applies to containers; the loop
            // stops at the first failing entry.
            ok = selection[i] instanceof IContainer && ModelerCore.getModelWorkspace().findModelProject((IResource)selection[i]) != null;
        }
        // The message is empty either way; only the severity tells callers the result.
        return new Status(ok ? IStatus.OK : IStatus.ERROR, ModelerCore.PLUGIN_ID, 0, "", null); //$NON-NLS-1$
    }
}

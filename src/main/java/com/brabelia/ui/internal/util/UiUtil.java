package com.brabelia.ui.internal.util;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Helpers about the user interface.
 */
public class UiUtil {

    /**
     * @return the selection of the workbench window; never null. Without a running workbench, as
     * here, there is none: it is empty.
     */
    public static IStructuredSelection getStructuredSelection() {
        return StructuredSelection.EMPTY;
    }
}

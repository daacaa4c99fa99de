package com.brabelia.bridges.internal.ui.wizards;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * EXAMPLE: the host's part for the bridge import wizard, whose host, the Eclipse workbench, can't
 * run here. As the workbench does for an import wizard declared with the class
 * <code>BridgeImportWizard:com.brabelia.bridges.ui.erwin4Importer</code>, it creates the wizard,
 * hands it the text after the colon (the importerBridge extension to use), initializes it with an
 * empty selection, and opens it in a wizard dialog. Needs a display (e.g. xvfb-run); the workspace
 * is the folder of the <code>osgi.instance.area</code> system property (see README).
 */
public class BridgeImportWizardExample {

    /** The unique id of the importerBridge extension (plugin.xml of com.brabelia.bridges.ui). */
    public static final String IMPORTER_ID = "com.brabelia.bridges.ui.erwin4Importer"; //$NON-NLS-1$

    public static WizardDialog createDialog(Shell shell) throws CoreException {
        BridgeImportWizard wizard = new BridgeImportWizard();
        wizard.setInitializationData(null, "class", IMPORTER_ID); //$NON-NLS-1$
        wizard.init(null, StructuredSelection.EMPTY);
        return new WizardDialog(shell, wizard);
    }

    public static void main(String[] args) throws CoreException {
        Display display = new Display();
        createDialog(new Shell(display)).open();
        display.dispose();
    }
}

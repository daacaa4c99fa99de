package com.brabelia.bridges.internal.ui.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.bridges.BridgesPlugin;
import com.brabelia.bridges.ui.IBridgesUiConstants;
import com.brabelia.license.LicensePlugin;
import com.brabelia.modeler.core.ModelerCore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bridge import wizard as its example host opens it; the user's input is typed into the page's
 * widgets. Needs a display: .ci/run runs the tests under xvfb-run. The license check stays in
 * force, so Finish is refused.
 */
class BridgeImportWizardTest {

    @TempDir
    Path dir;

    private WizardDialog dialog;
    private Path project;

    @BeforeEach
    void openExample() throws Exception {
        dialog = BridgeImportWizardExample.createDialog(new Shell(Display.getDefault()));
        dialog.setBlockOnOpen(false);
        dialog.open();
    }

    @AfterEach
    void close() throws Exception {
        dialog.close();
        if (project != null) {
            Files.delete(project);
        }
    }

    /** @return the controls of the type in the shell, in their order on screen */
    private static List controls(Composite parent, Class type, List result) {
        Control[] children = parent.getChildren();
        for (int i = 0; i < children.length; i++) {
            if (type.isInstance(children[i])) {
                result.add(children[i]);
            }
            if (children[i] instanceof Composite) {
                controls((Composite)children[i], type, result);
            }
        }
        return result;
    }

    private Button finishButton() {
        for (Object button : controls(dialog.getShell(), Button.class, new ArrayList())) {
            if (IDialogConstants.FINISH_LABEL.equals(((Button)button).getText())) {
                return (Button)button;
            }
        }
        throw new AssertionError("no Finish button"); //$NON-NLS-1$
    }

    /**
     * Chooses Sales.xml as the source and a new workspace project as the location.
     * @return the four model name fields
     */
    private List fillPage() throws Exception {
        Path source = Files.copy(getClass().getResourceAsStream("/com/brabelia/bridges/io/Sales.xml"), dir.resolve("Sales.xml")); //$NON-NLS-1$ //$NON-NLS-2$
        project = Files.createTempDirectory(ModelerCore.getWorkspace().getRoot().getLocation().toFile().toPath(), "WizardTest"); //$NON-NLS-1$
        List combos = controls(dialog.getShell(), Combo.class, new ArrayList());
        ((Combo)combos.get(0)).setText(source.toString());
        ((Combo)combos.get(1)).setText("/" + project.getFileName()); //$NON-NLS-1$
        return controls(dialog.getShell(), Text.class, new ArrayList());
    }

    @Test
    void exampleOpensTheWizardOnItsImporter() {
        IWizardPage page = dialog.getCurrentPage();
        assertTrue(page instanceof BridgeModelImportPage);
        assertEquals("Import ERwin 4 Model", dialog.getShell().getText()); //$NON-NLS-1$
        assertEquals(BridgesPlugin.Util.getString("BridgeImporter.validation.sourceModelNotCompleteMessage"), page.getErrorMessage()); //$NON-NLS-1$
        assertFalse(finishButton().isEnabled());
    }

    @Test
    void sourceLocationAndModelNamesFillThePageAndEnableFinish() throws Exception {
        List names = fillPage();
        assertEquals("Sales_Physical.xmi", ((Text)names.get(0)).getText()); //$NON-NLS-1$
        assertEquals("Sales_Datatypes.xsd", ((Text)names.get(3)).getText()); //$NON-NLS-1$
        ((Text)names.get(1)).setText("SalesClasses.xmi"); //$NON-NLS-1$
        BridgeImportWizard wizard = (BridgeImportWizard)dialog.getCurrentPage().getWizard();
        assertEquals("SalesClasses.xmi", wizard.importer.getTargetLogicalModelShortName()); //$NON-NLS-1$
        assertNull(dialog.getCurrentPage().getErrorMessage());
        assertTrue(finishButton().isEnabled());
    }

    @Test
    void emptyModelNameShowsItsMessage() throws Exception {
        ((Text)fillPage().get(0)).setText(""); //$NON-NLS-1$
        assertEquals(BridgesPlugin.Util.getString("BridgeImporter.validation.targetPhysicalModelNotCompleteMessage"), //$NON-NLS-1$
                     dialog.getCurrentPage().getErrorMessage());
        assertFalse(finishButton().isEnabled());
    }

    @Test
    void finishShowsTheLicenseRefusal() throws Exception {
        CoreException refusal = assertThrows(CoreException.class, () -> LicensePlugin.checkLicense("Modeler", "5.0")); //$NON-NLS-1$ //$NON-NLS-2$
        fillPage();
        Display display = dialog.getShell().getDisplay();
        StringBuilder shown = new StringBuilder();
        display.timerExec(100, new Runnable() {
            public void run() {
                Shell[] shells = display.getShells();
                for (int i = 0; i < shells.length; i++) {
                    if (shells[i].getText().equals(IBridgesUiConstants.UTIL.getString("BridgeImportWizard.errTitle"))) { //$NON-NLS-1$
                        for (Object label : controls(shells[i], Label.class, new ArrayList())) {
                            shown.append(((Label)label).getText()).append('\n');
                        }
                        shells[i].close();
                        return;
                    }
                }
                display.timerExec(100, this);
            }
        });
        finishButton().notifyListeners(SWT.Selection, new Event());
        assertTrue(shown.indexOf(refusal.getStatus().getMessage()) >= 0, shown.toString());
        assertSame(BridgeModelImportPage.class, dialog.getCurrentPage().getClass());
        assertEquals(0, project.toFile().list().length);
    }
}

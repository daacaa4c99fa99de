package com.brabelia.bridges.internal.ui.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.bridges.BridgesPlugin;
import com.brabelia.bridges.io.BridgeImporter;
import com.brabelia.bridges.io.BridgeReaderAdapter;
import com.brabelia.bridges.ui.IBridgesUiConstants;
import com.brabelia.license.LicensePlugin;
import com.brabelia.modeler.compare.ui.wizard.ShowDifferencesPage;
import com.brabelia.modeler.core.ModelerCore;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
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
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bridge import wizard as its example host opens it; the user's input is typed into the page's
 * widgets. Needs a display: .ci/run runs the tests under xvfb-run. The license check stays in
 * force, so Finish is refused; the update path runs the import's steps behind the check.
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
            for (File file : project.toFile().listFiles()) {
                file.delete();
            }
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

    private Button button(String text) {
        for (Object button : controls(dialog.getShell(), Button.class, new ArrayList())) {
            if (text.equals(((Button)button).getText())) {
                return (Button)button;
            }
        }
        throw new AssertionError("no button " + text); //$NON-NLS-1$
    }

    private Button finishButton() {
        return button(IDialogConstants.FINISH_LABEL);
    }

    /**
     * Runs the steps of the importer's executeImport behind its license check (conversion and read
     * into the target models).
     */
    private static void importBehindLicenseCheck(BridgeImporter importer) throws Exception {
        set(importer, "monitor", new NullProgressMonitor()); //$NON-NLS-1$
        File tmp = importer.getBridge().executeConversion(importer.getSourceModelName());
        BridgeReaderAdapter reader = new BridgeReaderAdapter(importer);
        reader.read(importer.getSourceInputStream(tmp));
        set(importer, "reader", reader); //$NON-NLS-1$
    }

    private static void set(Object object, String field, Object value) throws Exception {
        Field f = object.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(object, value);
    }

    /**
     * Chooses Sales.xml as the source and a new workspace project as the location.
     * @return the four model name fields
     */
    private List fillPage() throws Exception {
        Path source = dir.resolve("Sales.xml"); //$NON-NLS-1$
        Files.copy(getClass().getResourceAsStream("/com/brabelia/bridges/io/Sales.xml"), source); //$NON-NLS-1$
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
    void locationNotFoundShowsItsMessage() throws Exception {
        fillPage();
        ((Combo)controls(dialog.getShell(), Combo.class, new ArrayList()).get(1)).setText("/Nope"); //$NON-NLS-1$
        assertEquals(BridgesPlugin.Util.getString("BridgeImporter.validation.targetLocationNotFoundMessage"), //$NON-NLS-1$
                     dialog.getCurrentPage().getErrorMessage());
        assertFalse(finishButton().isEnabled());
    }

    /** A location without models clears "Update existing models", so back at the models their message shows again. */
    @Test
    void locationWithoutModelsClearsUpdateExisting() throws Exception {
        fillPage();
        Files.createFile(project.resolve("Sales_Physical.xmi")); //$NON-NLS-1$
        Files.createDirectory(project.resolve("empty")); //$NON-NLS-1$
        Combo location = (Combo)controls(dialog.getShell(), Combo.class, new ArrayList()).get(1);
        String models = location.getText();
        location.setText(models);
        Button update = button(IBridgesUiConstants.UTIL.getString("BridgeModelImportPage.label.updateExisting")); //$NON-NLS-1$
        update.setSelection(true);
        update.notifyListeners(SWT.Selection, new Event());
        location.setText(models + "/empty"); //$NON-NLS-1$
        location.setText(models);
        assertFalse(update.getSelection());
        assertEquals(BridgesPlugin.Util.getString("BridgeImporter.validation.targetPhysicalModelExistsMessage"), //$NON-NLS-1$
                     dialog.getCurrentPage().getErrorMessage());
    }

    @Test
    void finishShowsTheLicenseRefusal() throws Exception {
        CoreException refusal = assertThrows(CoreException.class, () -> LicensePlugin.checkLicense("Modeler", "5.0")); //$NON-NLS-1$ //$NON-NLS-2$
        fillPage();
        StringBuilder shown = errorShown();
        finishButton().notifyListeners(SWT.Selection, new Event());
        assertTrue(shown.indexOf(refusal.getStatus().getMessage()) >= 0, shown.toString());
        assertSame(BridgeModelImportPage.class, dialog.getCurrentPage().getClass());
        assertEquals(0, project.toFile().list().length);
    }

    /** @return the text of the wizard's next error dialog, which is closed once shown */
    private StringBuilder errorShown() {
        Shell wizardShell = dialog.getShell();
        Display display = wizardShell.getDisplay();
        StringBuilder shown = new StringBuilder();
        display.timerExec(100, new Runnable() {
            public void run() {
                if (wizardShell.isDisposed()) {
                    return;
                }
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
        return shown;
    }

    /** Imports Sales.xml into the page's location, behind the license check, as an earlier import did. */
    private void importFirst() throws Exception {
        BridgeImporter first = new BridgeImporter();
        first.setFileExtensions(new String[] {"*.xml"}); //$NON-NLS-1$
        first.setMiImportLibrary("CaErwin4Xml"); //$NON-NLS-1$
        first.setDescription("First import"); //$NON-NLS-1$
        first.setSourceModelName(dir.resolve("Sales.xml").toString()); //$NON-NLS-1$
        first.setTargetLocation("/" + project.getFileName()); //$NON-NLS-1$
        importBehindLicenseCheck(first);
        first.finish(true);
    }

    /**
     * Into existing models: Next shows the differences (Back is off there), and Finish merges each
     * updated model. The import's steps behind the license check are run as executeImport would.
     */
    @Test
    void updateShowsDifferencesAndFinishMergesEveryModel() throws Exception {
        fillPage();
        importFirst();

        List combos = controls(dialog.getShell(), Combo.class, new ArrayList());
        ((Combo)combos.get(1)).setText(((Combo)combos.get(1)).getText()); // validates again: the models now exist
        Button update = button(IBridgesUiConstants.UTIL.getString("BridgeModelImportPage.label.updateExisting")); //$NON-NLS-1$
        assertTrue(update.isEnabled());
        update.setSelection(true);
        update.notifyListeners(SWT.Selection, new Event());
        BridgeImportWizard wizard = (BridgeImportWizard)dialog.getCurrentPage().getWizard();
        importBehindLicenseCheck(wizard.importer);
        wizard.importComplete = true;
        wizard.result = new MultiStatus(IBridgesUiConstants.PLUGIN_ID, 0, "imported", null); //$NON-NLS-1$

        button(IDialogConstants.NEXT_LABEL).notifyListeners(SWT.Selection, new Event());
        assertSame(ShowDifferencesPage.class, dialog.getCurrentPage().getClass());
        assertFalse(button(IDialogConstants.BACK_LABEL).isEnabled());
        List reports = wizard.getDifferenceReports();
        assertEquals(4, reports.size());
        assertTrue(reports.contains(new ArrayList()), reports.toString()); // the datatypes: unchanged
        finishButton().notifyListeners(SWT.Selection, new Event());
        assertNull(dialog.getShell());
        for (String model : new String[] {"Sales_Physical.xmi", "Sales_Logical.xmi", "Sales_Relationships.xmi"}) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            assertTrue(Files.readString(project.resolve(model)).contains("ERwin 4 model import"), model); //$NON-NLS-1$
        }
    }

    /**
     * Cancelled while Next runs the import, the wizard stays on its page; the next Next runs the
     * import again (refused here: no license) in place of showing the cancelled one's differences.
     */
    @Test
    void nextAfterACancelledImportRunsItAgain() throws Exception {
        CoreException refusal = assertThrows(CoreException.class, () -> LicensePlugin.checkLicense("Modeler", "5.0")); //$NON-NLS-1$ //$NON-NLS-2$
        fillPage();
        importFirst();
        Combo location = (Combo)controls(dialog.getShell(), Combo.class, new ArrayList()).get(1);
        location.setText(location.getText()); // validates again: the models now exist
        Button update = button(IBridgesUiConstants.UTIL.getString("BridgeModelImportPage.label.updateExisting")); //$NON-NLS-1$
        update.setSelection(true);
        update.notifyListeners(SWT.Selection, new Event());
        BridgeImportWizard wizard = (BridgeImportWizard)dialog.getCurrentPage().getWizard();
        importBehindLicenseCheck(wizard.importer); // the import that Next runs, until the user cancels it
        wizard.importComplete = true;
        Listener cancel = event -> {
            if (event.widget.getData() instanceof ProgressMonitorDialog) { // the user presses its Cancel while it runs
                event.display.asyncExec(() -> ((ProgressMonitorDialog)event.widget.getData()).getProgressMonitor().setCanceled(true));
            }
        };
        Display.getDefault().addFilter(SWT.Show, cancel);
        button(IDialogConstants.NEXT_LABEL).notifyListeners(SWT.Selection, new Event());
        Display.getDefault().removeFilter(SWT.Show, cancel);
        assertSame(BridgeModelImportPage.class, dialog.getCurrentPage().getClass());

        StringBuilder shown = errorShown();
        button(IDialogConstants.NEXT_LABEL).notifyListeners(SWT.Selection, new Event());
        assertTrue(shown.indexOf(refusal.getStatus().getMessage()) >= 0, shown.toString());
        assertSame(BridgeModelImportPage.class, dialog.getCurrentPage().getClass());
        assertTrue(wizard.importer.getUpdateMappings().isEmpty());
    }

    /** An update into a new relationships model: Finish saves it referring to the physical model's objects as merged. */
    @Test
    void updateIntoANewModelRefersToTheMergedObjects() throws Exception {
        List names = fillPage();
        importFirst();
        ((Text)names.get(2)).setText("SalesLinks.xmi"); //$NON-NLS-1$
        Button update = button(IBridgesUiConstants.UTIL.getString("BridgeModelImportPage.label.updateExisting")); //$NON-NLS-1$
        update.setSelection(true);
        update.notifyListeners(SWT.Selection, new Event());
        BridgeImportWizard wizard = (BridgeImportWizard)dialog.getCurrentPage().getWizard();
        importBehindLicenseCheck(wizard.importer);
        wizard.importComplete = true;
        button(IDialogConstants.NEXT_LABEL).notifyListeners(SWT.Selection, new Event());
        finishButton().notifyListeners(SWT.Selection, new Event());
        String physical = Files.readString(project.resolve("Sales_Physical.xmi")); //$NON-NLS-1$
        Matcher references = Pattern.compile("Sales_Physical.xmi#([^\"]*)").matcher(Files.readString(project.resolve("SalesLinks.xmi"))); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(references.find());
        do {
            assertTrue(physical.contains("xmi:id=\"" + references.group(1) + "\""), references.group(1)); //$NON-NLS-1$ //$NON-NLS-2$
        } while (references.find());
    }
}

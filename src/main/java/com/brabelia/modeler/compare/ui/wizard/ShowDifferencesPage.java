/*
 * Lists every line of every difference report from its wizard, in order, in one scrolling SWT
 * list. The list is made in createControl and refilled each time the page becomes visible, so
 * reports computed after the page was built still appear. setVisible uses the list, so
 * createControl must have run first.
 */
package com.brabelia.modeler.compare.ui.wizard;

import com.brabelia.modeler.compare.ModelerComparePlugin;
import com.brabelia.ui.internal.wizard.AbstractWizardPage;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows the differences that its wizard found, one line each, when the page is shown.
 */
public class ShowDifferencesPage extends AbstractWizardPage {

    private final IDifferencingWizard wizard;
    private org.eclipse.swt.widgets.List lines;

    public ShowDifferencesPage(IDifferencingWizard theWizard) {
        super("ShowDifferencesPage", ModelerComparePlugin.Util.getString("ShowDifferencesPage.title")); //$NON-NLS-1$ //$NON-NLS-2$
        setDescription(ModelerComparePlugin.Util.getString("ShowDifferencesPage.description")); //$NON-NLS-1$
        this.wizard = theWizard;
    }

    /**
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        lines = new org.eclipse.swt.widgets.List(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        setControl(lines);
    }

    /**
     * @see org.eclipse.jface.dialogs.DialogPage#setVisible(boolean)
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Clearing first stops lines from an earlier showing piling up when the user comes
            // back to the page.
            lines.removeAll();
            for (Iterator reports = wizard.getDifferenceReports().iterator(); reports.hasNext();) {
                for (Iterator iter = ((List)reports.next()).iterator(); iter.hasNext();) {
                    // String.valueOf shows a null entry as "null" instead of failing.
                    lines.add(String.valueOf(iter.next()));
                }
            }
        }
        super.setVisible(visible);
    }
}

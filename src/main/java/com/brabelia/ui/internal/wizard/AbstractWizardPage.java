package com.brabelia.ui.internal.wizard;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;

/**
 * The base of the pages of an {@link AbstractWizard}: the wizard decides the page's neighbours.
 */
public abstract class AbstractWizardPage extends WizardPage {

    protected AbstractWizardPage(String thePageName, String theTitle) {
        super(thePageName, theTitle, null);
    }

    /**
     * Saves the page's settings (e.g. its histories) in its dialog settings; called on finish.
     */
    public void saveSettings() {
    }

    /**
     * @see org.eclipse.jface.wizard.WizardPage#canFlipToNextPage()
     */
    @Override
    public boolean canFlipToNextPage() {
        return ((AbstractWizard)getWizard()).canFlipToNextPage(this);
    }

    /**
     * @see org.eclipse.jface.wizard.WizardPage#getPreviousPage()
     */
    @Override
    public IWizardPage getPreviousPage() {
        return getWizard().getPreviousPage(this);
    }
}

package com.brabelia.ui.internal.wizard;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The base of the modeler's wizards: its title, banner image and dialog settings come from its
 * plug-in; finishing saves each page's settings, then calls {@link #finish()}.
 */
public abstract class AbstractWizard extends Wizard implements IWorkbenchWizard {

    protected AbstractWizard(AbstractUIPlugin thePlugin, String theTitle, ImageDescriptor theImage) {
        setWindowTitle(theTitle);
        setDefaultPageImageDescriptor(theImage);
        setDialogSettings(thePlugin.getDialogSettings());
    }

    /**
     * @return whether the wizard finished; false keeps it open
     */
    public abstract boolean finish();

    /**
     * Asked by the page (see {@link AbstractWizardPage#canFlipToNextPage()}) instead of computing
     * its next page, which a wizard may do only when the page is left.
     */
    public boolean canFlipToNextPage(IWizardPage thePage) {
        return thePage.isPageComplete() && getNextPage(thePage) != null;
    }

    /**
     * @param theLazyFlag whether each page's control is created only when the page is first shown
     */
    public void createPageControls(Composite thePageContainer, boolean theLazyFlag) {
        if (!theLazyFlag) {
            super.createPageControls(thePageContainer);
        }
    }

    /**
     * @see org.eclipse.jface.wizard.Wizard#performFinish()
     */
    @Override
    public boolean performFinish() {
        IWizardPage[] pages = getPages();
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] instanceof AbstractWizardPage && pages[i].getControl() != null) {
                ((AbstractWizardPage)pages[i]).saveSettings();
            }
        }
        return finish();
    }
}

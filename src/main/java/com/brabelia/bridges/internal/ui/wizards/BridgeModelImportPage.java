/*
 * Wizard page that gathers what a BridgeImporter needs: a source model path, a target workspace
 * location, four target model names, an update-existing flag and the bridge's own options. Each
 * widget listener copies its value into the importer and then calls validate. validate has the
 * importer check itself and mirrors its validity, warning and message onto the page and its
 * completion state. The source and target combo histories live in a dialog-settings section keyed
 * by the wizard's importer type id; createControl loads them and saveSettings writes them back.
 * Choosing a source model refills the four name fields from the importer's derived short names.
 */
package com.brabelia.bridges.internal.ui.wizards;

import com.brabelia.bridges.internal.ui.util.OptionInfoPropertySourceProvider;
import com.brabelia.bridges.io.BridgeImporter;
import com.brabelia.bridges.ui.IBridgesUiConstants;
import com.brabelia.core.util.ClassUtil;
import com.brabelia.core.util.I18nUtil;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.internal.ui.viewsupport.ModelProjectSelectionStatusValidator;
import com.brabelia.ui.internal.util.UiUtil;
import com.brabelia.ui.internal.util.WidgetFactory;
import com.brabelia.ui.internal.util.WidgetUtil;
import com.brabelia.ui.internal.wizard.AbstractWizardPage;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.PropertySheetPage;

public final class BridgeModelImportPage extends AbstractWizardPage implements IBridgesUiConstants {
    
    /**
     * Page name handed to the superclass, taken from the class's simple name rather than a
     * literal.
     */
    public static final String PAGE_ID = ClassUtil.getSimpleClassName(BridgeModelImportPage.class);

   
    private static final String PREFIX = I18nUtil.getPropertyPrefix(BridgeModelImportPage.class);

    /**
     * Key of the source-path history array inside the importer-type settings section returned by
     * getDialogSettings.
     */
    private static final String SOURCE_MODEL_LIST = "sourceModels"; //$NON-NLS-1$

    /**
     * Key of the target-location history array in that same section.
     */
    private static final String TARGET_LOCATION_LIST = "targetLocations"; //$NON-NLS-1$

    private Combo cbxSourceModel;

    private Combo cbxTargetLocation;

    private Text txfDatatypeModel;

    private Text txfLogicalModel;

    private Text txfPhysicalModel;

    private Text txfRelationshipsModel;

    private Button updateExisting;

    /**
     * Shared state for the whole page: every handler writes into it, and validate and
     * isPageComplete read its verdict back.
     */
    private BridgeImporter importer;

    // ===========================================================================================================================
    // Constructors

    public BridgeModelImportPage(BridgeImporter theImporter) {
        super(PAGE_ID, IBridgesUiConstants.UTIL.getString(PREFIX + "title")); //$NON-NLS-1$
        this.importer = theImporter;
        // The constructor runs before createControl, so every widget field is still null here;
        // validate guards only the checkbox, which is the only widget it touches.
        setPageComplete(importer.isValid());
        this.validate();
    }

    // ===========================================================================================================================
    // Methods

    /**
     * @see org.eclipse.jface.dialogs.DialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createControl( final Composite theParent ) {
        // ---------------------------------------------------
        // Create all the widget controls
        // ---------------------------------------------------
        final int COLUMN_COUNT = 3;
        // This is the section for the current importer type, so the pruning, the combo histories
        // and later saves all work on the same per-type arrays.
        final IDialogSettings settings = getDialogSettings();
        
        // These calls run before the combos read the arrays, so any change they make to the
        // settings shows up in the items offered.
        WidgetUtil.removeMissingResources(settings, SOURCE_MODEL_LIST);
        WidgetUtil.removeMissingProjectResources(settings, TARGET_LOCATION_LIST);

        final Composite pnlMain = WidgetFactory.createPanel(theParent);
        pnlMain.setLayout(new GridLayout(COLUMN_COUNT, false));
        setControl(pnlMain);

        WidgetFactory.createLabel(pnlMain, IBridgesUiConstants.UTIL.getString(PREFIX + "label.sourceModel")); //$NON-NLS-1$
        // The items come from the saved history array, which can be null when nothing was saved
        // for this importer type yet.
        cbxSourceModel = WidgetFactory.createCombo(pnlMain, SWT.NONE, GridData.FILL_HORIZONTAL, settings
                                                   .getArray(SOURCE_MODEL_LIST));
        cbxSourceModel.addModifyListener(new ModifyListener() {

            public void modifyText( ModifyEvent theEvent ) {
                handleSourceModelModified();
            }
        });
        
        Button btnBrowse = WidgetFactory.createButton(pnlMain, IBridgesUiConstants.UTIL.getString(PREFIX + "button.browse")); //$NON-NLS-1$
        btnBrowse.setToolTipText(IBridgesUiConstants.UTIL.getString(PREFIX + "button.browse.sourceModel.tip")); //$NON-NLS-1$
        btnBrowse.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected( SelectionEvent theEvent ) {
                handleBrowseSourceSelected();
            }
        });
        
        final  int OPTIONS_COLUMNS = 2;
        // The options group spans all three main columns and lays its own contents out in two
        // columns.
        final Group pnlOptions = WidgetFactory.createGroup(pnlMain, IBridgesUiConstants.UTIL.getString(PREFIX + "group.importOptions"), GridData.FILL_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL, COLUMN_COUNT, OPTIONS_COLUMNS); //$NON-NLS-1$
        
        final Group pnlDestination = WidgetFactory.createGroup( pnlMain, IBridgesUiConstants.UTIL.getString(PREFIX + "group.destinationInfo"), GridData.HORIZONTAL_ALIGN_FILL, COLUMN_COUNT, COLUMN_COUNT ); //$NON-NLS-1$
        
        // This panel hosts the property sheet that shows the bridge's options.
        final Composite pnlProperties = WidgetFactory.createPanel(pnlOptions, SWT.NONE, GridData.FILL_BOTH, OPTIONS_COLUMNS);

        // The property sheet needs the platform's workbench; without it the options are not shown.
        if (Platform.isRunning()) {
        PropertySheetPage page = new PropertySheetPage();
        page.setPropertySourceProvider(new OptionInfoPropertySourceProvider());
        page.createControl(pnlProperties);
        page.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
        // The bridge is passed as the only selected element, with no source part, so the sheet
        // shows its properties through the OptionInfoPropertySourceProvider.
        page.selectionChanged(null, new StructuredSelection(importer.getBridge()));
        }
        
        WidgetFactory.createLabel(pnlDestination, IBridgesUiConstants.UTIL.getString(PREFIX + "label.targetLocation")); //$NON-NLS-1$
        // Kept so the workbench selection below can be checked against the saved history before it
        // is added.
        String[] cachedLocations = settings.getArray(TARGET_LOCATION_LIST);
        cbxTargetLocation = WidgetFactory.createCombo(pnlDestination, SWT.NONE, GridData.FILL_HORIZONTAL,
                                                      cachedLocations);
        cbxTargetLocation.addModifyListener(new ModifyListener() {

            public void modifyText( ModifyEvent theEvent ) {
                handleTargetLocationModified();
            }
        });
        // Preselects the target location, but only when exactly one project or folder is selected
        // and it belongs to a model project; any other selection leaves the combo at its saved
        // items.
        IStructuredSelection selection = UiUtil.getStructuredSelection();

        if (selection.size() == 1) {
            Object selectedObj = selection.getFirstElement();
            if (selectedObj != null && (selectedObj instanceof IProject || selectedObj instanceof IFolder)) {

                if (ModelerCore.getModelWorkspace().findModelProject((IResource)selectedObj) != null) {
                    // The full workspace path, for example "/Proj/Models", is the same form
                    // handleBrowseTargetSelected produces, so history entries match.
                    String resourceName = ((IResource)selectedObj).getFullPath().toString();
                    boolean found = false;
                    if (cachedLocations != null) {
                        for (int ndx = 0; ndx < cachedLocations.length; ndx++) {
                            if (resourceName.equals(cachedLocations[ndx])) {
                                found = true;
                                break;
                            }
                        }
                    }
                    // The path is appended only when the loop found no equal entry, so the history
                    // never holds it twice.
                    if (!found) {
                        ArrayList newItems = null;
                        if (cachedLocations == null) {
                            newItems = new ArrayList();

                        } else {
                            newItems = new ArrayList(Arrays.asList(cachedLocations));
                        }
                        newItems.add(resourceName);
                        WidgetUtil.setComboItems(cbxTargetLocation, newItems);
                    }

                    WidgetUtil.setComboText(cbxTargetLocation, resourceName);
                }
            }
        }

        // The variable is reused for the second button; the first button keeps the listener
        // already attached to it.
        btnBrowse = WidgetFactory.createButton(pnlDestination, IBridgesUiConstants.UTIL.getString(PREFIX + "button.browse"), GridData.HORIZONTAL_ALIGN_END); //$NON-NLS-1$
        btnBrowse.setToolTipText(IBridgesUiConstants.UTIL.getString(PREFIX + "button.browse.targetLocation.tip")); //$NON-NLS-1$
        btnBrowse.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected( SelectionEvent theEvent ) {
                handleBrowseTargetSelected();
            }
        });

        WidgetFactory.createLabel(pnlDestination, IBridgesUiConstants.UTIL.getString(PREFIX + "label.physicalModel")); //$NON-NLS-1$
        // The field spans two columns so that the label and the field fill one row of the
        // three-column destination grid.
        txfPhysicalModel = WidgetFactory.createTextField(pnlDestination, GridData.HORIZONTAL_ALIGN_FILL, 2);
        txfPhysicalModel.addModifyListener(new ModifyListener() {

            public void modifyText( ModifyEvent theEvent ) {
                handlePhysicalModelNameChange();
            }
        });

        WidgetFactory.createLabel(pnlDestination, IBridgesUiConstants.UTIL.getString(PREFIX + "label.logicalModel")); //$NON-NLS-1$
        txfLogicalModel = WidgetFactory.createTextField(pnlDestination, GridData.HORIZONTAL_ALIGN_FILL, 2);
        txfLogicalModel.addModifyListener(new ModifyListener() {

            public void modifyText( ModifyEvent theEvent ) {
                handleLogicalModelNameChange();
            }
        });

        WidgetFactory.createLabel(pnlDestination, IBridgesUiConstants.UTIL.getString(PREFIX + "label.relationshipsModel")); //$NON-NLS-1$
        txfRelationshipsModel = WidgetFactory.createTextField(pnlDestination, GridData.HORIZONTAL_ALIGN_FILL, 2);
        txfRelationshipsModel.addModifyListener(new ModifyListener() {

            public void modifyText( ModifyEvent theEvent ) {
                handleRelationshipsModelNameChange();
            }
        });

        WidgetFactory.createLabel(pnlDestination, IBridgesUiConstants.UTIL.getString(PREFIX + "label.datatypeModel")); //$NON-NLS-1$
        txfDatatypeModel = WidgetFactory.createTextField(pnlDestination, GridData.HORIZONTAL_ALIGN_FILL, 2);
        txfDatatypeModel.addModifyListener(new ModifyListener() {

            public void modifyText( ModifyEvent theEvent ) {
                handleDatatypeModelNameChange();
            }
        });
        
        {
            String buttonName = IBridgesUiConstants.UTIL.getString( PREFIX + "label.updateExisting" );  //$NON-NLS-1$
            // A checkbox spanning two columns that starts unchecked; validate enables it only when
            // the importer reports that updates are required.
            this.updateExisting = WidgetFactory.createButton(pnlDestination, buttonName, 0, 2, SWT.CHECK);
            this.updateExisting.setSelection( false );
            this.updateExisting.addSelectionListener( new SelectionAdapter() {
    
                @Override
                public void widgetSelected( SelectionEvent e ) {
                    handleUpdateExistingButtonChange();
                }
            });
        }        

        // A second validate pass, now that the checkbox exists, so its enabled state matches the
        // importer from the start.
        validate();
    }
    
    /** 
     * @see com.brabelia.ui.internal.wizard.AbstractWizardPage#getDialogSettings()
     */
    @Override
	protected IDialogSettings getDialogSettings() {
    	// The cast means this page works only inside a BridgeImportWizard; any other wizard throws
    	// ClassCastException here.
    	BridgeImportWizard wizard = (BridgeImportWizard)getWizard();
    	String importerType = wizard.getImporterTypeId();
    	
    	IDialogSettings settings = super.getDialogSettings();
    	// The section is created on first use. This keeps the histories of different importer
    	// types apart, so types with ids A and B never see each other's source lists.
    	if( settings.getSection(importerType) == null ) {
    	    settings = settings.addNewSection(importerType);
    	} else {
    		settings = settings.getSection(importerType);
    	}
    	return settings;
    }

    final void handleBrowseSourceSelected() {
    	String selectedModel;
    	
    	// Folder-based importers pick a directory. File-based ones pick a file, filtered by the
    	// extensions the importer supplies.
    	if( importer.isModelFolder() ) {
    	    DirectoryDialog dialog = new DirectoryDialog(getShell());
    	    dialog.setText(IBridgesUiConstants.UTIL.getString( PREFIX + "sourceModelChooser.title")); //$NON-NLS-1$
    	    selectedModel = dialog.open();
    	} else {	
    		FileDialog dialog = new FileDialog(getShell());
    		dialog.setText(IBridgesUiConstants.UTIL.getString( PREFIX + "sourceModelChooser.title")); //$NON-NLS-1$
    		dialog.setFilterExtensions(importer.getFileExtensions());
    		selectedModel = dialog.open();
    	}
    	
        // open returns null when the dialog is cancelled, and the combo is then left untouched.
        if (selectedModel != null) {
            // The chosen path is appended only if it is new, then made the combo text, so repeated
            // browsing to one file adds a single item.
            ArrayList items = new ArrayList(Arrays.asList(cbxSourceModel.getItems()));
            if (!items.contains(selectedModel)) {
                items.add(selectedModel);
                WidgetUtil.setComboItems(cbxSourceModel, items);
            }
            WidgetUtil.setComboText(cbxSourceModel, selectedModel);

        }
    }

    final void handleBrowseTargetSelected() {
        // Single selection only (false), with the tree limited by the filter field and the choice
        // checked by the model-project validator.
        Object[] resources = WidgetUtil.showWorkspaceObjectSelectionDialog(IBridgesUiConstants.UTIL
                                                                           .getString(PREFIX + "targetLocationChooser.title"), IBridgesUiConstants.UTIL.getString(PREFIX + "targetLocationChooser.message"), false, null, filter, new ModelProjectSelectionStatusValidator()); //$NON-NLS-1$ //$NON-NLS-2$

        if (resources != null && resources.length > 0) {
            IResource selectedResource = (IResource)resources[0];
            // Cutting from the first slash keeps only the path part. A string such as
            // "F/Proj/Models" becomes "/Proj/Models", and a string with no slash is kept whole.
            String resourceName = selectedResource.toString();
            if (resourceName.indexOf("/") > -1) { //$NON-NLS-1$
                resourceName = resourceName.substring(resourceName.indexOf("/")); //$NON-NLS-1$
            }

            ArrayList items = new ArrayList(Arrays.asList(cbxTargetLocation.getItems()));

            if (!items.contains(resourceName)) {
                items.add(resourceName);
                WidgetUtil.setComboItems(cbxTargetLocation, items);
            }

            WidgetUtil.setComboText(cbxTargetLocation, resourceName);

        }
    }

    private void handleDatatypeModelNameChange() {
        // Like the other name handlers, this passes the raw text to the importer and leaves
        // judging it to validate.
        this.importer.setTargetDatatypeModelName(txfDatatypeModel.getText());
        validate();
    }
    
    final void handleUpdateExistingButtonChange() {
        // validate also calls this directly after unchecking the box in code, so the importer's
        // flag follows the widget.
        importer.setUpdateExisting( this.updateExisting.getSelection() );
        validate();
    }

    private void handleLogicalModelNameChange() {
        this.importer.setTargetLogicalModelName(txfLogicalModel.getText());
        validate();
    }

    private void handlePhysicalModelNameChange() {
        this.importer.setTargetPhysicalModelName(txfPhysicalModel.getText());
        validate();
    }

    private void handleRelationshipsModelNameChange() {
        this.importer.setTargetRelationshipsModelName(txfRelationshipsModel.getText());
        validate();
    }

    private void handleSourceModelModified() {
        // Setting the source first lets the importer derive the default target names that are read
        // back just below.
        this.importer.setSourceModelName(cbxSourceModel.getText());

        String name = this.importer.getTargetPhysicalModelShortName();
        // A null short name is shown as an empty field, because a Text widget cannot take null.
        this.txfPhysicalModel.setText(name == null ? "" : name); //$NON-NLS-1$
        name = this.importer.getTargetLogicalModelShortName();
        this.txfLogicalModel.setText(name == null ? "" : name); //$NON-NLS-1$
        name = this.importer.getTargetRelationshipsModelShortName();
        this.txfRelationshipsModel.setText(name == null ? "" : name); //$NON-NLS-1$
        name = this.importer.getTargetDatatypeModelShortName();
        this.txfDatatypeModel.setText(name == null ? "" : name); //$NON-NLS-1$
        // The setText calls above can already trigger the name handlers and their validations;
        // this final pass reflects the state after all four names are set.
        validate();
    }

    private void handleTargetLocationModified() {
        String wsPath = cbxTargetLocation.getText();

        // The typed path is passed on unparsed, so an empty or partial path is judged only by the
        // importer.
        this.importer.setTargetLocation(wsPath);
        validate();
    }

    /** 
     * @see com.brabelia.ui.internal.wizard.AbstractWizardPage#saveSettings()
     */
    @Override
    public void saveSettings() {
        // This is the same importer-type section that createControl read, so the next run of this
        // type sees these histories.
        IDialogSettings settings = getDialogSettings();

        WidgetUtil.saveSettings(settings, SOURCE_MODEL_LIST, cbxSourceModel);
        WidgetUtil.saveSettings(settings, TARGET_LOCATION_LIST, cbxTargetLocation);
    }

    /**
     * @see com.brabelia.ui.internal.wizard.AbstractWizardPage#isPageComplete()
     */
    @Override
    public boolean isPageComplete() {
        // Completion is computed live from the importer rather than from the last setPageComplete
        // call.
        return importer.isValid();
    }
    
    /**
     * Used by the target browse dialog: open projects and all folders are shown, closed projects
     * and anything else are hidden.
     */
    private ViewerFilter filter = new ViewerFilter() {
            
        @Override
        public boolean select(Viewer theViewer, Object theParent, Object theElement) {
            boolean result = false;
            if( theElement instanceof IProject &&   
                ((IProject)theElement).isOpen() ) {
                result = true;
            } else
            if( theElement instanceof IFolder ) {
                    result = true;
            }
            return result;
        }
    };


    private void validate() {
    	// The importer checks itself first; everything below reads the state it leaves behind.
    	importer.validate();
    	// check to see if updateExisting is required
    	if (updateExisting != null) {
    		// The checkbox is enabled only while the importer says existing models need updating.
    		if (importer.updatesRequired())
    			updateExisting.setEnabled(true);
    		else {
    			updateExisting.setEnabled(false);
    			// if previously set to true, set false, in the importer too
    			if (updateExisting.getSelection()) {
    				// setSelection does not fire a selection event in SWT, so the handler is
    				// called by hand to clear the importer's flag too.
    				updateExisting.setSelection(false);
    				handleUpdateExistingButtonChange();
    			}
    		}
    	}
    	
    	// There are three outcomes. If valid with a warning, the message shows as a warning. If
    	// valid without a warning, it shows as a plain message. If invalid, it becomes the error,
    	// and any earlier error is cleared once the importer is valid again.
    	if( importer.isValid() ) {
    		setErrorMessage(null);
    		if( importer.isWarning() )
    			setMessage(importer.getMessage(), IMessageProvider.WARNING);
    		else
    			setMessage(importer.getMessage());
    	} else {
    		setErrorMessage(importer.getMessage());
    	}
    	// This keeps the wizard's Next and Finish state in step with the same verdict.
    	setPageComplete(importer.isValid());
    }
    
}

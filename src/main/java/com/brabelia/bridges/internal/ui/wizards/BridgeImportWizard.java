/*
 * An Eclipse import wizard that drives a BridgeImporter configured from the "importerBridge"
 * extension whose unique id arrives through setInitializationData, so that call must come before
 * init. init builds the importer and adds an import page and a differences page. When the importer
 * needs updates, Next runs the import in a progress dialog and moves to the differences page,
 * whose reports getDifferenceReports builds, keeping one DifferenceProcessor per existing/new
 * model pair. finish runs the import if Next did not, merges each kept processor, tells the
 * importer to finish and refreshes the target resource. The importComplete flag, the result
 * MultiStatus and the processor list are shared across these steps.
 */
package com.brabelia.bridges.internal.ui.wizards;

import com.brabelia.bridges.io.BridgeImporter;
import com.brabelia.bridges.io.IBridgeImporterListener;
import com.brabelia.bridges.io.BrabeLiaOptionInfo;
import com.brabelia.bridges.ui.BridgesUiPlugin;
import com.brabelia.bridges.ui.IBridgesUiConstants;
import com.brabelia.core.BrabeLiaRuntimeException;
import com.brabelia.core.util.FileUtils;
import com.brabelia.core.util.I18nUtil;
import com.brabelia.modeler.compare.DifferenceProcessor;
import com.brabelia.modeler.compare.MergeProcessor;
import com.brabelia.modeler.compare.ModelerComparePlugin;
import com.brabelia.modeler.compare.ui.wizard.IDifferencingWizard;
import com.brabelia.modeler.compare.ui.wizard.ShowDifferencesPage;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.ui.internal.wizard.AbstractWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;

/**
 * The constant interfaces bring names such as PLUGIN_ID and FILE_EXTENSION_SEPARATOR into scope
 * unqualified, and the importer calls importComplete on this wizard as its listener.
 */
public final class BridgeImportWizard extends AbstractWizard 
    implements IBridgeImporterListener, IBridgesUiConstants, IBridgesUiConstants.ExtensionPoints, IBridgesUiConstants.Images, 
    IBridgesUiConstants.ExtensionPoints.ImporterBridge, IExecutableExtension, IDifferencingWizard, FileUtils.Constants { 
    /**
     * Default value given to a user-defined property whose extension element has no defaultValue
     * attribute.
     */
    private static final String EMPTY_STRING = "";     //$NON-NLS-1$
    /**
     * Key prefix for this class's strings, used for the wizard title and the missing-extensions
     * message.
     */
    private static final String PREFIX = I18nUtil.getPropertyPrefix(BridgeImportWizard.class);
    /**
     * Placeholder id used when no importer id is supplied; initImporter then looks for an
     * extension whose unique id equals this text.
     */
    private static final String UNKNOWN_TYPE = "unknownImporterType";   //$NON-NLS-1$

    //============================================================================================================================
    // Variables
    
    BridgeImporter importer;
    /**
     * Set by executeImport inside a progress runnable; getDifferenceReports adds failed statuses
     * to it, and finish shows it when it is not OK.
     */
    MultiStatus result;
    private BridgeModelImportPage bmiPage;
    private ShowDifferencesPage sdPage;
    /**
     * Built lazily on the first getDifferenceReports call and cached, so later calls return the
     * same list.
     */
    private List diffReports;
    /**
     * Holds the most recently created processor; the complete set lives in diffProcessors.
     */
    DifferenceProcessor diffProcessor;
    /**
     * One processor per update mapping with both sides present, filled by getDifferenceReports and
     * merged in order by finish.
     */
    List diffProcessors = new ArrayList();
    /**
     * Guards against importing twice: set after a Next-triggered import, cleared when that run is
     * cancelled, and checked by finish.
     */
    boolean importComplete;
    
    private String importerTypeId = UNKNOWN_TYPE;
        
    //============================================================================================================================
    // Constructors
    
    public BridgeImportWizard() {
        // This title may later be replaced by the extension's wizardTitle attribute in
        // initImporter.
        super(BridgesUiPlugin.getDefault(), IBridgesUiConstants.UTIL.getString(PREFIX + "title"), //$NON-NLS-1$
                BridgesUiPlugin.getDefault().getImageDescriptor("icons/full/wizban/importerWizard.gif")); //$NON-NLS-1$
    }

    //============================================================================================================================
    // Overridden methods
    
    /** 
     * @see com.brabelia.ui.internal.wizard.AbstractWizard#canFinish()
     */
    public boolean canFinish() {
        // On the import page Finish is allowed only for a valid importer that needs no updates,
        // because updates must go through the differences page; on any other page Finish needs the
        // last page to be complete.
        boolean result = false;
        IWizardPage currentPage = getContainer().getCurrentPage();
        if(currentPage == bmiPage) {
            result = importer.isValid();
            if(importer.updatesRequired()) {
                result = false;
            }
        } else {
            // With the two pages added in init, the differences page is index 1,
            // getPages().length-1, so it counts as last.
            boolean lastPage = currentPage == getPages()[getPages().length-1];
            result = lastPage && currentPage.isPageComplete();
        }
        return result;
    } 
    
    /** 
     * @see com.brabelia.ui.internal.wizard.AbstractWizard#getPreviousPage(org.eclipse.jface.wizard.IWizardPage)
     */
    public IWizardPage getPreviousPage(IWizardPage page) {
        // The import has already run when the differences page is shown, so Back is hidden there.
        if(page == sdPage) {
            return null;
        }
        return super.getPreviousPage(page);
    } 
    
    /** 
     * @see org.eclipse.jface.wizard.IWizard#getNextPage(org.eclipse.jface.wizard.IWizardPage)
     */
    public IWizardPage getNextPage(IWizardPage page) {
        // Next from the import page runs the import only when updates are required; in every other
        // case there is no next page.
        if(page == bmiPage) {
            if(importer.updatesRequired()) {
                IRunnableWithProgress op = new IRunnableWithProgress() {
                    public void run(IProgressMonitor theMonitor) throws InvocationTargetException {
                        // Skips the import if an earlier Next already completed it, leaving result
                        // as it was.
                        if(!importComplete) {
                            result = importer.executeImport(theMonitor);
                            importComplete = true;
                        }
                    } 
                };

                try {
                    ProgressMonitorDialog dlg = new ProgressMonitorDialog(getShell());
                    // Forked and cancelable; after a cancel the wizard stays on the import page,
                    // and the next Next runs the import again in place of the cancelled one.
                    dlg.run(true, true, op);
                    if(dlg.getProgressMonitor().isCanceled()) {
                        importComplete = false;
                        // Dropping the mappings of the cancelled run keeps them from being paired
                        // and diffed later.
                        importer.getUpdateMappings().clear();
                        return null;
                    }
                    // The differences page then fills itself from getDifferenceReports.
                    return sdPage;
                } catch (Exception err) {
                    // After the error is shown, returning null keeps the wizard on the import
                    // page.
                    handleError(err);
                }
                return null;
            }
        }

        return null;
    } 
    
    /** 
     * @see com.brabelia.ui.internal.wizard.AbstractWizard#canFlipToNextPage(org.eclipse.jface.wizard.IWizardPage)
     */
    public boolean canFlipToNextPage(IWizardPage thePage) {
        // Next is enabled only on the import page, and only when a valid importer needs updates
        // and the page is complete.
        if(importer.isValid() && importer.updatesRequired() && thePage == bmiPage) {
            return bmiPage.isPageComplete(); 
        }
        return false;
    } 
    
    /** 
     * @see com.brabelia.ui.internal.wizard.AbstractWizard#getPageCount()
     */
    public int getPageCount() {
        // Before pages exist, or when no updates are needed, the differences page is not counted,
        // so the wizard reads as one page.
        if(getPages() == null || !importer.updatesRequired()) {
            return 1;
        }
        return 2;
    } 
    
    /** 
     * @see com.brabelia.ui.internal.wizard.AbstractWizard#createPageControls(org.eclipse.swt.widgets.Composite)
     */
    public void createPageControls(Composite thePageContainer) {
        // For now just do the default
        createPageControls(thePageContainer, false);
    } 
        
    /**
     * Returns true to close the wizard, including after a cancel or after showing a non-OK result;
     * only an exception thrown from the runnable returns false.
     */
    public boolean finish() {
        boolean success = false;
        IRunnableWithProgress op = new IRunnableWithProgress() {
            public void run(IProgressMonitor theMonitor) throws InvocationTargetException {
                // Reached without a prior import when updates were not required and Finish was
                // pressed on the import page.
                if(!importComplete) {
                    result = importer.executeImport(theMonitor);
                }
                // A cancel stops the loop before the next merge; processors after that point are
                // not merged.
                for(Iterator iter = diffProcessors.iterator(); !theMonitor.isCanceled() && iter.hasNext();) {
                    // Create a merge processor for each updated model and execute it....
                    MergeProcessor merge =  ModelerComparePlugin.createMergeProcessor((DifferenceProcessor)iter.next());     
                    merge.execute(theMonitor);
                }
                // The importer is told to keep its output only when the run was not cancelled; its
                // new models are saved after the merges, so they refer to the merged objects' ids.
                importer.finish(!theMonitor.isCanceled());
                
                // The workspace lookup first uses the full target path; if nothing is found and
                // the path contains a slash, the text before the first slash is removed while the
                // slash is kept, so "a/b/c" is retried as "/b/c".
                String targetPath = importer.getTargetLocation();
                IResource rsrc = ModelerCore.getWorkspace().getRoot().findMember(targetPath);
                if ( rsrc == null && targetPath.indexOf("/") > -1 ) { //$NON-NLS-1$
                    targetPath = targetPath.substring(targetPath.indexOf("/")); //$NON-NLS-1$
                    rsrc = ModelerCore.getWorkspace().getRoot().findMember(targetPath);
                }
                // Refreshing to infinite depth makes the workspace see files written by the
                // importer and the merges; an unknown path is skipped without error.
                if ( rsrc != null ) {
                    try {
                        rsrc.refreshLocal(IResource.DEPTH_INFINITE, theMonitor);
                    } catch (CoreException e) {
                        // The unchecked wrapper leaves run, reaches dlg.run as an
                        // InvocationTargetException and ends in handleError.
                        throw new BrabeLiaRuntimeException(e, e.getMessage());
                    }
                }               
            }
        };
        
        try {
            ProgressMonitorDialog dlg = new ProgressMonitorDialog(getShell());
            dlg.run(true, true, op);
            // An error status is shown but does not keep the wizard open.
            if(result != null && !result.isOK()) {
                // Put up error message....
                String errTitle = IBridgesUiConstants.UTIL.getString("BridgeImportWizard.errTitle"); //$NON-NLS-1$
                String err = IBridgesUiConstants.UTIL.getString("BridgeImportWizard.errFinish"); //$NON-NLS-1$
                ErrorDialog.openError(getShell(), errTitle, err, result);
            }
            if(dlg.getProgressMonitor().isCanceled()) {
                return true;
            }
            success = true;
        } catch (Exception err) {
            // Returning false keeps the wizard open after the failure is logged and shown.
            handleError(err);
            success = false;
        }
        return success;
    }
    
    /**
     * Logs the failure of an operation run in a progress dialog (the target of the
     * InvocationTargetException), e.g. the license check's refusal, and shows it.
     */
    private void handleError(Exception theError) {
        // The cause is unwrapped so that its message, not the wrapper's, reaches the log and the
        // dialog, while the log entry still carries the original exception.
        Throwable err = theError instanceof InvocationTargetException ? ((InvocationTargetException)theError).getTargetException() : theError;
        importer.log(err.getMessage(), IStatus.ERROR, theError);
        ErrorDialog.openError(getShell(), IBridgesUiConstants.UTIL.getString("BridgeImportWizard.errTitle"), //$NON-NLS-1$
                              IBridgesUiConstants.UTIL.getString("BridgeImportWizard.errFinish"), //$NON-NLS-1$
                              new Status(IStatus.ERROR, PLUGIN_ID, 0, String.valueOf(err.getMessage()), err));
    }

    public String getImporterTypeId() {
        return importerTypeId;
    }
    
    /**
     * Any failure or cancel still returns a list, possibly empty or partial, and because it is
     * cached no second attempt is made.
     */
    public List getDifferenceReports() {
        if ( diffReports == null ) {
            diffReports = new ArrayList();
            // Get the list of UpdateMapping instances and process each one     
            IRunnableWithProgress op = new IRunnableWithProgress() {
                public void run (IProgressMonitor monitor ) throws InvocationTargetException {
                    try {
                        Iterator entries = importer.getUpdateMappings().iterator();
                        // The same map is passed to every processor created in this pass.
                        HashMap mappings = new HashMap();
                        while ( entries.hasNext() ) {
                            BridgeImporter.UpdateMapping mapping = (BridgeImporter.UpdateMapping) entries.next();
                            
                            Resource existing = mapping.getExisting();
                            Resource neww = mapping.getNew();
                            // Mappings lacking an existing or a new model get no processor, so
                            // finish merges nothing for them.
                            if ( existing != null && neww !=  null ) {
                                // Each pair with both sides gets a processor, which finish merges.
                                diffProcessor = ModelerComparePlugin.createDifferenceProcessor(existing, neww, mappings);
                                diffProcessors.add(diffProcessor);
                                IStatus sts = diffProcessor.execute(monitor);
                                if ( sts.isOK() ) {
                                    diffReports.add(diffProcessor.getDifferenceReport());
                                } else {
                                    // A failed comparison contributes a status instead of a
                                    // report, but its processor stays in the list and is still
                                    // merged by finish.
                                    result.add(sts);
                                } 
                            }
                        }
                    } catch ( OperationCanceledException err ) {
                    } catch ( Exception err ) {
                        throw new InvocationTargetException(err);
                    } finally {
                        // monitor.done runs on every path, including cancel and failure.
                        monitor.done();
                    }
                }
            };

            try {
                new ProgressMonitorDialog( getShell() ).run( true, true, op );
            } catch ( Throwable e ) {    
                Throwable err = e;
                if (err instanceof InvocationTargetException) {
                    err = ((InvocationTargetException) err).getTargetException();
                }
                // The failure is recorded only when an import result exists; otherwise it is
                // dropped and the list is returned as it stands.
                if ( result != null ) {
                    String msg = IBridgesUiConstants.UTIL.getString("BridgeImportWizard.errGetDR"); //$NON-NLS-1$
                    Status child = new Status(IStatus.ERROR, IBridgesUiConstants.PLUGIN_ID, 0, msg, err);
                    result.add(child);
                }
            }
        }
        return diffReports;
    }
    
    // ==============================================================================================
    // Implementation of the IBridgeImporterListener interface
    
    public void importComplete() {
        // The listener may be called from the progress dialog's worker thread, so activating the
        // shell is handed to the UI thread with syncExec, which waits until it has run.
        final Shell shell = getShell();
        Display display = shell.getDisplay();
        display.syncExec(new Runnable() {
            public void run() {
                shell.forceActive();
            }
        });
    }
    
    /**
     * A fresh importer is created on each call, and this wizard is registered as its listener
     * before it is configured.
     */
    private void initImporter() {
        importer = new BridgeImporter();
        importer.setListener(this);
        
        IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(
                IBridgesUiConstants.PLUGIN_ID, "importerBridge"); //$NON-NLS-1$
        IExtension[] extensions = extensionPoint.getExtensions();
        if(extensions.length > 0) {
            // Find the extension with the id....
            for(int i=0; i<extensions.length; i++) {
                IExtension extension = extensions[i];
                String uniqueId = extension.getUniqueIdentifier();
                if(uniqueId != null && uniqueId.equals(importerTypeId)) {
                    // Each configuration element is tried in turn; the first one that configures
                    // without an exception ends the loop through break, and a failing one is
                    // logged before the next is tried.
                    IConfigurationElement[] elements = extensions[i].getConfigurationElements();
                    for(int j=0; j<elements.length; j++) {
                        IConfigurationElement elem = elements[j];                                
                        try {
                            // Boolean's String constructor yields true only for "true" in any
                            // case, so a missing attribute means the model is a file.
                            if(new Boolean(elem.getAttribute("modelIsFolder")).booleanValue()) { //$NON-NLS-1$
                                importer.setModelIsFolder(true);
                            } else {
                                IConfigurationElement[] fileExtElements = 
                                    elem.getChildren("fileExtension"); //$NON-NLS-1$
                                String[] fileExtensions = new String[fileExtElements.length];
                                for(int fileExtIndex=0; fileExtIndex<fileExtElements.length; fileExtIndex++) {
                                    // Each extension becomes a file filter pattern: for the value
                                    // "xmi" and a dot separator, "*.xmi".
                                    fileExtensions[fileExtIndex] = "*" + FILE_EXTENSION_SEPARATOR +  //$NON-NLS-1$
                                                                   fileExtElements[fileExtIndex].getValue();
                                }                                   
                                importer.setFileExtensions(fileExtensions);
                            }

                            // Each userDefinedProperty child becomes an option on the importer
                            // through createUdp.
                            IConfigurationElement[] udps = elem.getChildren("userDefinedProperty"); //$NON-NLS-1$
                            for(int udpIndex=0; udpIndex<udps.length; udpIndex++) {
                                BrabeLiaOptionInfo udp = createUdp(udps[udpIndex]);
                                importer.addUdp(udp);
                            }
                            
                            importer.setDescription(elem.getAttribute("description")); //$NON-NLS-1$
                            importer.setMiImportLibrary(elem.getAttribute("importBridgeName")); //$NON-NLS-1$
                            importer.setMiExportLibrary(elem.getAttribute("exportBridgeName")); //$NON-NLS-1$
                            // Replaces the title set in the constructor.
                            setWindowTitle(elem.getAttribute("wizardTitle")); //$NON-NLS-1$
                            break;
                        } catch (Exception theException) {
                            String msg = IBridgesUiConstants.UTIL.getString("BridgesImportWizard.loadBridgeProblem", importerTypeId); //$NON-NLS-1$
                            importer.log(msg, IStatus.ERROR, theException);
                        }
                    }     
                }
            }
        } else {
            // Without any extensions the importer stays unconfigured and only the error is logged.
            String msg = IBridgesUiConstants.UTIL.getString(PREFIX + "No_Import_Bridge_extensions_found_1"); //$NON-NLS-1$
            importer.log(msg, IStatus.ERROR, null);
        }        
    }
    
    /**
     * Only name, type and default value are read; the other two option arguments are passed as
     * null.
     */
    private BrabeLiaOptionInfo createUdp(IConfigurationElement element) {
        String name = element.getAttribute("name"); //$NON-NLS-1$
        String type = element.getAttribute("type"); //$NON-NLS-1$
        String defaultVal = element.getAttribute("defaultValue"); //$NON-NLS-1$
        if(defaultVal == null) defaultVal = EMPTY_STRING;
        return new BrabeLiaOptionInfo(name, type, null, defaultVal, null);
    }

    /** 
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench theWorkbench, IStructuredSelection theSelection) {        
        // The importer must exist first, because the import page is built around it.
        initImporter();
        
        // Initialize the custom pages
        bmiPage = new BridgeModelImportPage(importer);
        addPage(bmiPage);
        // The differences page is always added, but getPageCount and canFinish treat it as absent
        // while no updates are needed.
        sdPage = new ShowDifferencesPage(this);
        addPage(sdPage);
    }

    /** 
     * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement, java.lang.String, java.lang.Object)
     */
    public void setInitializationData(IConfigurationElement theConfig, String thePropertyName, Object theData) throws CoreException {
        // For the "class" property Eclipse passes the adapter data written after the class name;
        // that text becomes the id used to select the bridge extension.
        if(thePropertyName.equals("class")) { //$NON-NLS-1$
            importerTypeId = (String) theData;
            
            if(importerTypeId == null || importerTypeId.length() == 0) {
                importerTypeId = UNKNOWN_TYPE;

                // A missing or empty id is logged as info rather than failing, and the placeholder
                // id is kept.
                IBridgesUiConstants.UTIL.log(IStatus.INFO, "Importer type not found for bridge importer."); //$NON-NLS-1$
            }
        }
    } 

}

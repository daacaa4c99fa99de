package com.brabelia.bridges.io;

import com.brabelia.api.exception.BrabeLiaRuntimeException;
import com.brabelia.bridges.BridgeConstants;
import com.brabelia.bridges.BridgesPlugin;
import com.brabelia.bridges.api.Bridge;
import com.brabelia.bridges.internal.log.BridgeMessageMappingStrategyImpl;
import com.brabelia.bridges.log.BridgeLoggingAdapter;
import com.brabelia.core.BrabeLiaCoreException;
import com.brabelia.core.UserCancelledException;
import com.brabelia.core.util.ArgCheck;
import com.brabelia.core.util.FileUtils;
import com.brabelia.internal.bridges.BridgeImpl;
import com.brabelia.license.LicensePlugin;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.core.container.Container;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Holds one import's settings, validates them, runs the bridge conversion and collects the outcome
 * in a MultiStatus. Every setter except setDescription and setModelIsFolder marks the importer
 * dirty, and a dirty importer is never valid until validate runs again.
 */
public final class BridgeImporter implements BridgeConstants {

    /**
     * Static and mutable, so it affects every instance. When true, checkLicense returns true
     * without consulting the license plugin.
     */
    public static boolean HEADLESS = false; 

	public static final int LOGICAL_MODEL = 0;
	public static final int PHYSICAL_MODEL = 1;
	public static final int RELATIONSHIPS_MODEL = 2;
	public static final int DATATYPE_MODEL = 3;
	/**
	 * Progress weights. doComputeTotalWork sums them to 33100 ticks. This class reports only
	 * PRIMER and AMOUNT_OF_WORK_FOR_PREPROCESSING, which is 7000 of 33100.
	 */
	static final int PRIMER = 2000;
	static final int AMOUNT_OF_WORK_FOR_POST_PROCESSING6 = 1000;
	static final int AMOUNT_OF_WORK_FOR_POST_PROCESSING5 = 1000;
	static final int AMOUNT_OF_WORK_FOR_POST_PROCESSING4 = 1000;
	static final int AMOUNT_OF_WORK_FOR_POST_PROCESSING3 = 2000;
	static final int AMOUNT_OF_WORK_FOR_POST_PROCESSING2 = 4000;
	static final int AMOUNT_OF_WORK_FOR_POST_PROCESSING1 = 2000;
	static final int AMOUNT_OF_WORK_FOR_CONVERTING = 15000;
	static final int AMOUNT_OF_WORK_FOR_PREPROCESSING = 5000;
    static final int AMOUNT_OF_WORK_FOR_CREATING_RESULTS = 100;

    private final BridgeLoggingAdapter loggingAdapter;
    private final Bridge bridge;
    private IProgressMonitor monitor;
    private boolean dirty;
    private String description;
    private String[] fileExtensions;
    private String msg;
    private String sourceModelName;
    private String targetFullPath;
    private String targetLocation;
    private String targetDatatypeModelName;
    private String targetLogicalModelName;
    private String targetPhysicalModelName;
    private String targetRelationshipsModelName;
    private boolean updateExisting;
    private boolean updatesRequired;
    private boolean modelIsFolder;
    private boolean valid;
    private boolean warnings;
    private Container container, updateContainer;
    private MultiStatus status;
    private final Map licenseMap;
    private String conversionString;
    private BridgeReaderAdapter reader;
    private final List updateModelMappings = new ArrayList(4);
    private IBridgeImporterListener listener;
    
    /** 
     * Construct a <code>BridgeImporter</code> with its own <code>Bridge</code>.
     */
    public BridgeImporter() {
        // validate runs at construction so getMessage and isValid have a value at once. With
        // nothing set, the first failing check is the missing file extensions, because
        // modelIsFolder starts false.
        super();
        this.loggingAdapter = new BridgeLoggingAdapter(this, 
                                                       new BridgeMessageMappingStrategyImpl());
        this.bridge = new BridgeImpl(loggingAdapter);
        this.licenseMap = initializeLicenseMap();
        validate();
    }

    /** 
     * Returns the full path of the <code>Resource</code> that will be created
     * from the datatype model derived from the source model.
     * @return the full path; <code>null</code> if the target location is not set
     */
    public String getTargetDatatypeModelName() {
    	return getLongFileName(getTargetDatatypeModelShortName(), DATATYPE_MODEL);
    }

    /** 
     * Returns the full path of the <code>Resource</code> that will be created
     * from the logical model derived from the source model.
     * @return the full path; <code>null</code> if the target location is not set
     */
    public String getTargetLogicalModelName() {
    	return getLongFileName(getTargetLogicalModelShortName(), LOGICAL_MODEL);
    }

    /** 
     * Returns the full path of the <code>Resource</code> that will be created
     * from the physical model derived from the source model.
     * @return the full path; <code>null</code> if the target location is not set
     */
    public String getTargetPhysicalModelName() {
    	return getLongFileName(getTargetPhysicalModelShortName(), PHYSICAL_MODEL);
    }

    /** 
     * Returns the full path of the <code>Resource</code> that will be created
     * from the relationships model derived from the source model.
     * @return the full path; <code>null</code> if the target location is not set
     */
    public String getTargetRelationshipsModelName() {
    	return getLongFileName(getTargetRelationshipsModelShortName(), RELATIONSHIPS_MODEL);
    }

    
    /** 
     * Returns boolean flag that details if this metadata is in a valid state. The status of the metadata
     * affects if it may be modified (the metadata may not be modified while it is in an invalid state);
     * equivalent to <code>isValid</code>. Also note that if collection is valid, collection is not dirty.
     * @return <code>true</code> if metadata is in a valid state; <code>false</code> otherwise.
     */
    public boolean isValid() {
        // Dirty wins over the valid flag. Any setter call after validate makes this false until
        // validate clears dirty again.
        return !isDirty() && valid;
    }

    /** 
     * Returns boolean flag that details if this metadata is in a valid state but has field values
     * that are not recommended but not necessarily incorrect.
     * @return <code>true</code> if metadata is in a valid state with warnings; <code>false</code> otherwise.
     */
    public boolean isWarning() {
        return isValid() && warnings;
    }

    /** 
     * Returns the collection of UDPs held by the bridge.
     * @return the UDPs of the bridge.
     */
    public Collection getUdps() {
        return bridge.getUdps();
    }

    /** 
     * Adds a UDP to the bridge.
     * @param theUdp the UDP to add
     */
    public void addUdp(BrabeLiaOptionInfo theUdp) {
        bridge.addUdp(theUdp);
    }

    /** 
     * Executes the bridge required to convert the metadata structure. If the content
     * structure is not valid, a <code>BrabeLiaRuntimeException</code> is thrown.
     * @param progressMonitor the <code>IProgressMonitor</code>; may be <code>null</code>
     * @return the status of the import
     */
    public MultiStatus executeImport(final IProgressMonitor progressMonitor) {

        // Validation comes first, so an invalid importer throws before any license check,
        // transaction or monitor work.
        if (! validate()) {
            throw new BrabeLiaRuntimeException( BridgesPlugin.Util.getString("BridgeImporter.BridgeImporter_is_not_valid_2", getMessage()) );//$NON-NLS-1$
        }
        
        // if is not licensed, the status messages with license exception and return the mult status
        boolean isLicensed = checkLicense();
        // An unlicensed import returns before a transaction is started or the monitor is assigned.
        // The returned status holds the license error added by log.
        if ( ! isLicensed) {
            String feature = this.bridge.getImportLibraryName();
            String msg = BridgesPlugin.Util.getString("BridgeImporter.licenseException", feature);//$NON-NLS-1$
            log(msg, IStatus.ERROR, null);

            return this.status; 
        }
        
        // The result says whether this call opened the transaction. Only then is it committed in
        // the finally block; otherwise it belongs to the caller.
        boolean startedTxn = ModelerCore.startTxn(true, false, this.description, this);
        
        if (progressMonitor != null) {
            this.monitor = progressMonitor;
        } else {
            this.monitor = new NullProgressMonitor();
        }
        String taskName = doGetTaskName();
        int ticks = doComputeTotalWork();
        monitor.beginTask(taskName, ticks);
        // The primer ticks are reported before any work, so the monitor moves as soon as the task
        // begins.
        monitor.worked(PRIMER);

        File convertedFile = null;
        try {
            // model pre processing
			String preProcessingSubTask = BridgesPlugin.Util.getString("BridgeImporter.Performing_model_preprocessing_1"); //$NON-NLS-1$
			this.monitor.subTask(preProcessingSubTask);
			// The conversion may return null, an empty file or a readable file; each case is
			// handled separately below.
			convertedFile = getBridge().executeConversion(getSourceModelName());
		    if(listener != null){
		        // The listener is told as soon as the conversion returns, before the converted
		        // file is read.
		        listener.importComplete();
		    }
            this.monitor.worked(AMOUNT_OF_WORK_FOR_PREPROCESSING);

            // An empty file is logged as an error. It is not read, but it is still deleted in the
            // finally block.
            if (convertedFile != null && convertedFile.length() == 0) { 
                // preprocessing produced nothing to read
				String msg = BridgesPlugin.Util.getString("BridgeImporter.Preprocessing_produced_a_zero_length_file_1"); //$NON-NLS-1$
                log(msg, IStatus.ERROR, null);
			} else if (convertedFile != null) {
                // conversion took place and must be read in
	            if (!this.monitor.isCanceled() ) {

					String conversionSubTask = getConversionString(convertedFile.length());
					this.monitor.subTask(conversionSubTask);

                    // getSourceInputStream deletes the file right after opening it. It returns
                    // null if the file no longer exists.
                    InputStream is = getSourceInputStream(convertedFile);
                    this.reader = new BridgeReaderAdapter(this);
    	            this.reader.read(is);
            	}
            } else {
				String msg = BridgesPlugin.Util.getString("BridgeImporter.Pre-read_conversion_did_not_return_a_readable_file_2"); //$NON-NLS-1$)
	            log(msg, IStatus.ERROR, null);
        	}
        } catch (UserCancelledException ce) {
            // do nothing
        } catch (Throwable t) { 
            String msg = BridgesPlugin.Util.getString("BridgeImporter.Exception_performing_post-conversion_BrabeLia_read_3"); //$NON-NLS-1$
            // log takes an Exception, so Errors and other Throwables are wrapped before being
            // recorded.
            if (t instanceof Exception) {
                log(msg, IStatus.ERROR, (Exception) t);
            } else {
                log(msg, IStatus.ERROR, new BrabeLiaCoreException(t));
            }
        } finally {

			// A cancel replaces whatever status had collected, so errors logged before the cancel
			// are not returned.
			if (this.monitor.isCanceled() ) {
                String canceled = BridgesPlugin.Util.getString("BridgeImporter.Bridge_Import_canceled_1");   //$NON-NLS-1$
				this.status = new MultiStatus("com.brabelia.bridges", -1, canceled, null); //$NON-NLS-1$
			} else if (this.status == null ) {
                String success = BridgesPlugin.Util.getString("BridgeImporter.completed_successfully_1", getDescription());  //$NON-NLS-1$
		    	this.status = new MultiStatus("com.brabelia.bridges", -1, success, null); //$NON-NLS-1$
			} 

            // status is never cleared in this class, so a second run on the same instance adds to
            // and returns the earlier status.
            BridgesPlugin.Util.log(this.status);
            

            // delete the temporary conversion file
            if (convertedFile != null) {
                // This also covers the empty-file and exception paths. After a read,
                // getSourceInputStream has already deleted the file, so this delete may find
                // nothing.
                convertedFile.delete();
            }

            if (startedTxn) {
                // Committed even when errors were logged; the errors are reported only through the
                // returned status.
                ModelerCore.commitTxn();
            }
            
		}
        return status;
    }

	/**
	 * Hands the commit decision to the reader and drops the reader. The update container reference
	 * is cleared too, so the next getUpdateContainer call creates a fresh container.
	 */
	public void finish(boolean commit) {

		if (this.reader != null) {
			this.reader.finish(commit);
			this.reader = null;
		}

		if (this.updateContainer != null) {
			this.updateContainer = null;
		}
	}

    /** 
     * Checks to see if currently valid and in a state to be executed.
     * @return <code>true</code> if this metadata can be executed;
     * <code>false</code> otherwise.
     * @see #getMessage
     */
    public boolean validate() {
        // Checks run in a fixed order and the first failure sets the message, so only one problem
        // is reported at a time.
        if (getBridge() == null) {
            setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.nullBridge"));//$NON-NLS-1$
        } else if (!isModelFolder() && (getFileExtensions() == null || getFileExtensions().length == 0)) {
            setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.noFileExtensions"));//$NON-NLS-1$
        } else if (!isComplete(getSourceModelName())) {
            setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.sourceModelNotCompleteMessage"));//$NON-NLS-1$
        } else if (isComplete(getTargetLocation()) && !isComplete(getTargetFullPath())) {
            setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.targetLocationNotFoundMessage"));//$NON-NLS-1$
        } else if (!isComplete(getTargetFullPath())) {
            setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.targetFullPathNotCompleteMessage"));//$NON-NLS-1$
        } else if (!isComplete(getTargetLocation())) {
            setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.targetLocationNotCompleteMessage"));//$NON-NLS-1$
        } else {
            // The open-project rule applies only when the target location resolves to an existing
            // workspace member; a location that is not found passes this check.
            IResource rsrc = ModelerCore.getWorkspace().getRoot().findMember(this.targetLocation);
            if (rsrc != null && !rsrc.getProject().isOpen() ) {
            	setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.Target_Project_must_be_open_1"));  //$NON-NLS-1$
            } else if (!isComplete(getTargetDatatypeModelShortName())) {
                setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.targetDatatypeModelNotCompleteMessage"));//$NON-NLS-1$
            } else if (!isComplete(getTargetPhysicalModelShortName())) {
                setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.targetPhysicalModelNotCompleteMessage"));//$NON-NLS-1$
            } else if (!isComplete(getTargetLogicalModelShortName())) {
                setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.targetLogicalModelNotCompleteMessage"));//$NON-NLS-1$
            } else if (!isComplete(getTargetRelationshipsModelShortName())) {
                setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.targetRelationshipsModelNotCompleteMessage"));//$NON-NLS-1$
            } else if (!isComplete(getDescription())) {
                setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.descriptionNotCompleteMessage"));//$NON-NLS-1$
            } else {
            	// Ensure that no two layers are the same
                if ((getTargetPhysicalModelShortName().equals(getTargetLogicalModelShortName())) ||
                	(getTargetPhysicalModelShortName().equals(getTargetRelationshipsModelShortName())) ||
                	(getTargetLogicalModelShortName().equals(getTargetRelationshipsModelShortName())) ||
                	(getTargetDatatypeModelShortName().equals(getTargetPhysicalModelShortName())) ||
                	(getTargetDatatypeModelShortName().equals(getTargetLogicalModelShortName())) ||
					(getTargetDatatypeModelShortName().equals(getTargetRelationshipsModelShortName()))) {
                    setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.duplicateTargetModelNamesMessage"));//$NON-NLS-1$
				} else {
                    File targetFile = new File(getTargetPhysicalModelName());
					// Reset on every validation. It becomes true if any of the four target files
					// already exists.
					this.updatesRequired = false;
                    if (targetFile.exists()) {
						this.updatesRequired = true;
                    	if (!this.updateExisting) {
                        	setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.targetPhysicalModelExistsMessage"));//$NON-NLS-1$
							// setErrorState has just set valid to false and cleared dirty, so this
							// returns false. The remaining files are not checked.
							return isValid();
						} 
                        if (!targetFile.canWrite()) {
                            setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.physicalRO"));//$NON-NLS-1$);
							return isValid();
                        }
					}
                    targetFile = new File(getTargetLogicalModelName());
                    if (targetFile.exists()) {
						this.updatesRequired = true;
						if (!this.updateExisting) {
							setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.targetLogicalModelExistsMessage"));//$NON-NLS-1$)
							return isValid();
						}
                        if (!targetFile.canWrite()) {
                            setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.logicalRO"));//$NON-NLS-1$);
							return isValid();
						}
                    }
                    targetFile = new File(getTargetRelationshipsModelName());
                    if (targetFile.exists()) {
						this.updatesRequired = true;
						if (!this.updateExisting) {
							setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.targetRelationshipsModelExistsMessage"));//$NON-NLS-1$);
							return isValid();
						} 
                        if (!targetFile.canWrite()) {
                            setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.relationshipRO"));//$NON-NLS-1$);
							return isValid();
                        }
					}
                    targetFile = new File(getTargetDatatypeModelName());
                    if (targetFile.exists()) {
						this.updatesRequired = true;
						if (!this.updateExisting) {
							setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.targetDatatypeModelExistsMessage"));//$NON-NLS-1$)
							return isValid();
						}
                        if (!targetFile.canWrite()) {
                            setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.dataTypeRO"));//$NON-NLS-1$);
							return isValid();
                        }
					}
					
					// Only after every name and file check passes does the bridge's own readiness
					// decide between the valid and error states.
					if (getBridge().isCurrentlyExecutable()) {
						setValidState(BridgesPlugin.Util.getString("BridgeImporter.validation.successMessage"));//$NON-NLS-1$
					} else {
						setErrorState(BridgesPlugin.Util.getString("BridgeImporter.validation.bridgeNotExecutable"));//$NON-NLS-1$
					}
				}
            }
        }
        return isValid();
    }    

	/**
	 * Creates a resource for the given file location. If a resource already exists there
	 * and existing models are to be updated, a new resource is created in the update
	 * container and mapped to the existing one.
	 * @return the new resource; <code>null</code> if it could not be created
	 */
	public Resource createResource(String opaqueFileLocation) throws BrabeLiaCoreException {
        // Creates the resource for a target file. Any exception, including the "already exists"
        // one thrown below, is caught and logged, so callers get null rather than an exception.
        Resource result = null;

        try {
            URI uri = URI.createFileURI(opaqueFileLocation);
            Container cntr = getContainer();
            // Looks the URI up without loading it, so only a resource already in the container
            // counts as existing.
            Resource rsrc = cntr.getResource(uri, false);

            if (rsrc != null) {
                if (this.updateExisting) {
                    // The existing resource is loaded so its content is available to pair with the
                    // new one.
                    if (!rsrc.isLoaded()) {
                        rsrc.load(new HashMap());
                    }
                    
                    // The replacement gets the same URI but is created in the separate update
                    // container. The pair is recorded for getUpdateMappings.
                    Resource neww = getUpdateContainer().createResource(uri);
                    addUpdateMapping(rsrc, neww);
                    result = neww;
                } else {
                    throw new BrabeLiaCoreException(
                        BridgesPlugin.Util.getString("BridgeReaderAdapter.A_resource_with_name_already_exists_1", //$NON-NLS-1$
                                           opaqueFileLocation));
                }
            } else {
                result = cntr.createResource(uri);
            }
        } catch (Exception e) {
            BridgesPlugin.Util.log(IStatus.ERROR, e, e.getMessage());
            result = null;
		}

        return result;
	}

    /**
     * Adds one entry to the lazily created status. A null message falls back to the exception's
     * message, then to its class name. If both the message and the exception are null, nothing is
     * added.
     */
    public void log(String theMsg, int theSeverity, Exception theException) {
        String msg = theMsg;
        if (msg == null) {
            if (theException == null) {
                // nothing to log
                return;
            }

            msg = theException.getMessage();
            if (msg == null) {
                msg = theException.getClass().getName();
            }
        }

        getStatus().add(new Status(theSeverity,
                                   "com.brabelia.bridges", //$NON-NLS-1$
                                   -1,
                                   msg, theException));
    }

	/**
	 * Returns null for a null or missing file. Otherwise the file is deleted right after it is
	 * opened, and also when opening fails.
	 */
	public InputStream getSourceInputStream(File file) {
		if (file == null || !file.exists()) {
			return null;
		}

    	FileInputStream result = null;

        try {
            result = new FileInputStream(file);
            file.delete();
        } catch (Exception e) {
			BridgesPlugin.Util.log(IStatus.ERROR, e, e.getMessage());
            
		    if (file != null) {
		        file.delete();
            }
		}

        return result;
	}

	public IProgressMonitor getProgressMonitor() {
        return this.monitor;
	}

    public String getDescription() {
        return this.description;
    }

    public Bridge getBridge() { 
        return this.bridge;
    }

    /** 
     * Returns file extensions for the items being passed through this bridge.
     * @return the extensions; <code>null</code> if not being used or set.
     */
    public String[] getFileExtensions() {
        return this.fileExtensions;
    }
    
	public String getMessage() {
        return this.msg;
	}

    /** 
     * Returns the full path name of the source model that will be converted by this bridge.
     * @return the source model full path; <code>null</code> if not set.
     */
    public String getSourceModelName() {
        return this.sourceModelName;
    }

    /** 
     * Returns the full path name of the target location as a <code>String</code>. This should 
     * represent the project or folder where the resultant logical and physical models will be
     * created.
     * @return the target location.
     */
    public String getTargetLocation() {
        return this.targetLocation;
    }

    /** 
     * Returns the file system path of the target location.
     * @return the targetLocationFullPath.
     */
    public String getTargetFullPath() {
        return this.targetFullPath;
    }

    /** 
     * Returns the name of the datatype model that will be created after executing this bridge.  
     * <code>null</code> if this value has not been set.
     * @return the targetDatatypeModelName.
     */
    public String getTargetDatatypeModelShortName() {
        return this.targetDatatypeModelName;
    }

    /** 
     * Returns the name of the logical model that will be created after executing this bridge.
     * <code>null</code> if this value has not been set.
     * @return the targetLogicalModelName.
     */
    public String getTargetLogicalModelShortName() {
        return this.targetLogicalModelName;
    }

    /** 
     * Returns the name of the physical model that will be created after executing this bridge.
     * <code>null</code> if this value has not been set.
     * @return the targetPhysicalModelName.
     */
    public String getTargetPhysicalModelShortName() {
        return this.targetPhysicalModelName;
    }

    /** 
     * Returns the name of the relationships model that will be created after executing this bridge.
     * <code>null</code> if this value has not been set.
     * @return the targetRelationshipsModelName.
     */
    public String getTargetRelationshipsModelShortName() {
        return this.targetRelationshipsModelName;
    }

    /** 
     * Returns flag that tells whether existing target models may be updated by this bridge.
     * @return <code>true</code> if existing target models will be updated; 
     * <code>false</code> if existing target models are treated as an error.
     */
    public boolean getUpdateExisting() {
        return this.updateExisting;
    }

    /**
     * Return a collection of <code>UpdateMapping</code> instances pairing each existing
     * resource with the newly-created resource that updates it.
     * @return The Collection of all required <code>UpdateMapping</code> instances.
     */
    public Collection getUpdateMappings() {
        return this.updateModelMappings;
    }
    
    public boolean isDirty() {
        return this.dirty;
    }

    public void addUpdateMapping(Resource existing, Resource neww) {
        this.updateModelMappings.add(
            new UpdateMapping(neww, existing));
        
    }
    
    /** 
     * Returns boolean flag for whether the content is a model folder.
     */
    public boolean isModelFolder() {
    	return this.modelIsFolder;
    }

    /**
     * Indicate whether the content represents a model folder.
     * @param theFlag the new value for this flag
     */
    public void setModelIsFolder(boolean theFlag) {
        // Does not mark the importer dirty, although it changes whether file extensions are
        // required in validate.
        this.modelIsFolder = theFlag;
    }
    
    /** 
     * Set the description for this content element.
     * @param theDescription the new description of this content.
     */
    public void setDescription(String theDescription) {
        // Unlike most setters, this does not mark the importer dirty, so isValid keeps its last
        // result until validate runs again.
        this.description = theDescription;
    }

    /** 
     * Sets the file extensions for the items being passed through this bridge.
     * @param theExtensions the new extensions
     */
    public void setFileExtensions(String[] theExtensions) {
        this.fileExtensions = theExtensions;
        setDirty(true);
    }

	public void setListener(IBridgeImporterListener listener){
	    this.listener = listener;
	}
	
    /** 
     * Sets the name of the export library.
     * @param theLibraryName the name of the export library
     */
    public void setMiExportLibrary(String theLibraryName) {
        getBridge().setExportLibraryName(theLibraryName);
        setDirty(true);
    }

    /** 
     * Sets the name of the import library.
     * @param theLibraryName the name of the import library
     */
    public void setMiImportLibrary(String theLibraryName) {
        getBridge().setImportLibraryName(theLibraryName);
        setDirty(true);
    }

    public void setSourceModelName(String theModelName) {
        this.sourceModelName = theModelName;
        modifyOutputModelNames();
        setDirty(true);
    }

    /** 
     * Sets the name of the target location as a <code>String</code>. This should 
     * represent the project or folder where the resultant logical and physical models will be
     * created.
     * @param theLocation the target location.
     */
    public void setTargetLocation(String theLocation) {
        // A blank location clears both the location and the full path, which makes validate fail
        // on the full path check.
        if ( theLocation == null ||  theLocation.trim().length() == 0) {
            this.targetLocation = null;
            setTargetFullPath(null);
            setDirty(true);
            return;
        }
	
        if (theLocation != null && theLocation.endsWith("/")) { //$NON-NLS-1$
            this.targetLocation = theLocation.substring(0,theLocation.length() - 1);
        } else {
            this.targetLocation = theLocation;
        }

        // If the location is not a workspace member and contains "/", lookup is retried from the
        // first "/" onward. For example, "abc/Proj/Models" is retried as "/Proj/Models". The
        // stored targetLocation keeps the original text.
        IResource rsrc = ModelerCore.getWorkspace().getRoot().findMember(theLocation);
        if (rsrc == null && theLocation.indexOf("/") > -1) { //$NON-NLS-1$
        	theLocation = theLocation.substring(theLocation.indexOf("/")); //$NON-NLS-1$
        	rsrc = ModelerCore.getWorkspace().getRoot().findMember(theLocation);
        }
        // A location that is not found has no full path; validate reports it.
        if (rsrc != null) {
            setTargetFullPath(rsrc.getLocation().toString());
        } else {
            setTargetFullPath(null);
        }
        setDirty(true);
    }

    /** 
     * Sets the full path name of the target location as a <code>String</code>. 
     * @param theLocation the target location.
     */
    public void setTargetFullPath(String theLocation) {
        if (theLocation != null && theLocation.endsWith(File.separator)) {
            this.targetFullPath = theLocation.substring(0,theLocation.length() - 1);
        } else {
            this.targetFullPath = theLocation;
        }
        setDirty(true);
    }

    /** 
     * Sets the name of the datatype model that will be created after executing this bridge.  
     * @param theModelName the name of the datatype model
     */
    public void setTargetDatatypeModelName(String theModelName) {
        this.targetDatatypeModelName = theModelName;
        setDirty(true);
    }

    /** 
     * Returns the import option infos of the bridge.
     * @return the option infos; an empty list if there is no bridge
     */
    public Collection getOptionInfos() {
    	if (this.bridge == null) return Collections.EMPTY_LIST;
        return this.bridge.getImportBridgeOptionInfos();
    }

    /** 
     * Sets the name of the logical model that will be created after executing this bridge.
     * @param theModelName the name of the logical model
     */
    public void setTargetLogicalModelName(String theModelName) {
        this.targetLogicalModelName = theModelName;
        setDirty(true);
    }

    /** 
     * Sets the name of the physical model that will be created after executing this bridge.
     * @param theModelName the name of the physical model
     */
    public void setTargetPhysicalModelName(String theModelName) {
        this.targetPhysicalModelName = theModelName;
        setDirty(true);
    }

    /** 
     * Sets the name of the relationships model that will be created after executing this bridge.
     * @param theModelName the name of the relationships model
     */
    public void setTargetRelationshipsModelName(String theModelName) {
        this.targetRelationshipsModelName = theModelName;
        setDirty(true);
    }

    /** 
     * Sets flag describing if existing target models will be updated when executing this bridge.
     * @param updateExistingFlag new value for this flag
     */
    public void setUpdateExisting(final boolean updateExistingFlag) {
        this.updateExisting = updateExistingFlag;
        setDirty(true);
    }

	/**
	 * Returns the model container, obtaining it on first use.
	 * @return the model container; <code>null</code> if it could not be obtained
	 */
	public Container getContainer(){
		// Obtained lazily. If the container cannot be obtained, null is returned, and the next
		// call tries again because the field stays null.
		if (this.container == null) {
			try {
				this.container = ModelerCore.getModelContainer();
			} catch (CoreException e) {
				BridgesPlugin.Util.log(IStatus.ERROR, e, e.getMessage());
			}
		}
		return this.container;
	}

	/**
	 * Returns the container holding the resources that update existing models,
	 * creating it on first use.
	 * @return the update container; <code>null</code> if it could not be created
	 */
	public Container getUpdateContainer() {
		// Created once per importer and reused for every updated resource until finish clears it.
		// It stays null, and is retried on the next call, if creation fails.
		if (this.updateContainer == null) {
			try {
				this.updateContainer = ModelerCore.createContainer("Update Container"); //$NON-NLS-1$
			} catch (CoreException e) {
				BridgesPlugin.Util.log(IStatus.ERROR, e, e.getMessage());
			}
		}
		return this.updateContainer;
	}

	public String getConversionString() {
		// Never returns null; before any conversion message is chosen this is an empty string.
		if (this.conversionString == null) this.conversionString = ""; //$NON-NLS-1$
		return this.conversionString;
	}

    /**
     * Set only by validate; it reflects the target files as they were at the last validation.
     */
    public boolean updatesRequired() {
        return this.updatesRequired;
    }

    /**
     * Picks the progress text by converted file size in bytes. Below 250000 gives message 1, below
     * 1000000 message 2, below 5000000 message 3, and anything larger message 4. For example, a
     * 300000-byte file gets message 2.
     */
    private String getConversionString( final long mirModelSize ) {

		if (mirModelSize < 250000) {
			this.conversionString = BridgesPlugin.Util.getString("BridgeImporter.Converting_to_BrabeLia_models_1"); //$NON-NLS-1$
		} else if (mirModelSize >= 250000 && mirModelSize < 1000000) {
			this.conversionString = BridgesPlugin.Util.getString("BridgeImporter.Converting_to_BrabeLia_models_2"); //$NON-NLS-1$
		} else if (mirModelSize >= 1000000 && mirModelSize < 5000000) {
			this.conversionString = BridgesPlugin.Util.getString("BridgeImporter.Converting_to_BrabeLia_models_3"); //$NON-NLS-1$
		} else {
			this.conversionString = BridgesPlugin.Util.getString("BridgeImporter.Converting_to_BrabeLia_models_4"); //$NON-NLS-1$
		}

		return this.conversionString;
    }

    protected boolean checkLicense() {
        if (HEADLESS) return true;
        // The license map is keyed by the bridge's import library name.
        ArgCheck.isNotNull(getBridge());
        boolean isLicensed = false;
        String bridgeName = getBridge().getImportLibraryName(); 
        String feature = (String)this.licenseMap.get(bridgeName);
        // An unmapped library name is only logged. The capability check below still runs with a
        // null feature.
        if (feature == null) {
            String msg 
                = BridgesPlugin.Util.getString("BridgeImporter.nullFeature", bridgeName, this.licenseMap.keySet());  //$NON-NLS-1$
            BridgesPlugin.Util.log(IStatus.ERROR, msg);
        }        
        
        try {
            // A failed base license check surfaces as a runtime exception. In executeImport this
            // happens before any transaction is started.
            LicensePlugin.checkLicense("Modeler", "5.0"); //$NON-NLS-1$, //$NON-NLS-2$
        } catch (CoreException e) {
            throw new BrabeLiaRuntimeException(e, e.getMessage());
        }                    
        
        // check whether Modeler, capability = __the_feature_name__, version = 5.0 is licensed
        isLicensed = isModelerCapabilityLicensed(feature);
        
        return isLicensed;    
    }

    protected boolean isModelerCapabilityLicensed(String theCapability) {
        return LicensePlugin.isCapabilityLicensed("Modeler", theCapability, "5.0"); //$NON-NLS-1$, //$NON-NLS-2$
    }
    
    protected String doGetTaskName() { 
        return BridgesPlugin.Util.getString("BridgeImporter.Importing_models"); //$NON-NLS-1$
    }
    
    protected int doComputeTotalWork() {
        return PRIMER + 
		AMOUNT_OF_WORK_FOR_PREPROCESSING + 
		AMOUNT_OF_WORK_FOR_CONVERTING + 
		AMOUNT_OF_WORK_FOR_POST_PROCESSING1 + 
		AMOUNT_OF_WORK_FOR_POST_PROCESSING2 +
		AMOUNT_OF_WORK_FOR_POST_PROCESSING3 +
		AMOUNT_OF_WORK_FOR_POST_PROCESSING4 +
		AMOUNT_OF_WORK_FOR_POST_PROCESSING5 +
		AMOUNT_OF_WORK_FOR_POST_PROCESSING6 + 
		AMOUNT_OF_WORK_FOR_CREATING_RESULTS;
    }
	
    /** 
     * Returns new name for the model. To represent the varying
     * types of model names needed in this content element.
     * @param theName name used to determine the name of the model.  This also represents
     * the content element name.
     * @param theModelType the type of model whose name is being created.
     * @return the model name.
     */
    private static String createModelName(String theName,
                                          int theModelType) {

        // Builds the default name as base name, then suffix, then extension. The suffix text comes
        // from the resource bundle, and an unknown type gets the "unknown" suffix.
        String suffix = null;
        
        switch (theModelType) {
            case LOGICAL_MODEL:
                suffix = BridgesPlugin.Util.getString("BridgeImporter.suffix.logicalModel");//$NON-NLS-1$
                break;
            case PHYSICAL_MODEL:
                suffix = BridgesPlugin.Util.getString("BridgeImporter.suffix.physicalModel");//$NON-NLS-1$
                break;
            case RELATIONSHIPS_MODEL:
                suffix = BridgesPlugin.Util.getString("BridgeImporter.suffix.relationshipsModel");//$NON-NLS-1$
                break;
            case DATATYPE_MODEL:
                suffix = BridgesPlugin.Util.getString("BridgeImporter.suffix.datatypeModel");//$NON-NLS-1$
                break;
            default:
                suffix = BridgesPlugin.Util.getString("BridgeImporter.suffix.unknown");//$NON-NLS-1$

        }

        StringBuffer result = new StringBuffer(theName);
        result.append(suffix);
        // Only the datatype model is an .xsd file; every other type gets .xmi.
        if (theModelType == DATATYPE_MODEL) {
			result.append(".xsd"); //$NON-NLS-1$
		} else {
			result.append(".xmi"); //$NON-NLS-1$
		}
        return result.toString();
    }

	/**
	 *
	 * If the target location is "My Project", and the model's logical model is
	 * "Banking.xmi" then the long file name will be:
     *
	 * "<Workspace path>/My Project/Banking.xmi"
     *
	 * @return the long file name; <code>null</code> if the target location is not set
	 */
    private String getLongFileName(final String theFileName, final int rsrcType) {

		// Only the target location is checked, so theFileName must be non-null whenever a location
		// is set.
		final String extension = rsrcType == DATATYPE_MODEL ? ".xsd" : ".xmi";//$NON-NLS-1$ //$NON-NLS-2$
        String result = null;
        
        if (isComplete(getTargetLocation())) {
			// A name already ending in .xmi or .xsd is kept as is, even if the other extension
			// would fit its type. For example, "Banking" as a datatype model becomes
			// "Banking.xsd", while "Banking.xmi" as a datatype model stays "Banking.xmi".
			String nameWithExtension = theFileName.endsWith(".xmi") || theFileName.endsWith(".xsd") ? //$NON-NLS-1$ //$NON-NLS-2$
							theFileName :
							new StringBuffer().append(theFileName).append(extension).toString();
            // The full path is built from targetFullPath, not targetLocation. For example, "/ws/My
            // Project" and "Banking.xmi" give "/ws/My Project" + separator + "Banking.xmi".
            result = new StringBuffer().append(getTargetFullPath()).append(File.separatorChar).append(nameWithExtension).toString();
        }

        return result;
    }

    /**
     * Whitespace counts as content here; only null and empty strings are incomplete.
     */
    private boolean isComplete(String theText) {
        return (theText != null && theText.length() > 0);
    }

	/**
	 * Rederives all four target names from the source file name and overwrites any names set
	 * earlier. Target names must therefore be set after the source model name. For example,
	 * "/data/Banking.xml" gives base "Banking" plus each type's suffix and extension.
	 */
	private void modifyOutputModelNames() {

		if (isComplete(getSourceModelName())) {
			final String newName = FileUtils.getFilenameWithoutExtension(new File(getSourceModelName()).getName());

			setTargetLogicalModelName(createModelName(newName, BridgeImporter.LOGICAL_MODEL));
			setTargetPhysicalModelName(createModelName(newName, BridgeImporter.PHYSICAL_MODEL));
			setTargetRelationshipsModelName(createModelName(newName, BridgeImporter.RELATIONSHIPS_MODEL));
			setTargetDatatypeModelName(createModelName(newName, BridgeImporter.DATATYPE_MODEL));
		} else {
			setTargetLogicalModelName(null);
			setTargetPhysicalModelName(null);
			setTargetRelationshipsModelName(null);
			setTargetDatatypeModelName(null);
		}
	}

    protected void setDirty(boolean theDirtyFlag) {
        this.dirty = theDirtyFlag;
    }

    /** 
     * Sets this content in a state that this bridge may not be executed.
     * @param theMessage the error state is preparation for conversion.
     */
    protected void setErrorState(String theMessage) {
        // Clearing dirty lets isValid report this error state right away instead of being masked
        // by an earlier change.
        this.valid = false;
        this.warnings = false;
        setDirty(false);
        setMessage(theMessage);
    }

    /** 
     * Set the descriptive message for this content element.
     * @param theMessage the new message indicating state of this content.
     */
    protected void setMessage(String theMessage) {
        this.msg = theMessage;
    }

    /** 
     * Sets this content in a valid state that this bridge may be executed.
     * @param theMessage the valid state message.
     */
    protected void setValidState(String theMessage) {
        this.valid = true;
        this.warnings = false;
        setDirty(false);
        setMessage(theMessage);
    }

    /** 
     * Sets this content in a valid state that this bridge may be executed with
     * warnings that are not recommended but not necessarily incorrect.
     * @param theMessage the warning message.
     */
    protected void setWarningState(String theMessage) {
        this.warnings = true;
        this.valid = true;
        setDirty(false);
        setMessage(theMessage);
    }

	protected org.eclipse.core.runtime.MultiStatus getStatus() {
    	// Created on first use, either by log or at the end of executeImport. While it stays null,
    	// executeImport treats the run as successful.
    	if (this.status == null) {
            String msg = BridgesPlugin.Util.getString("BridgeImporter.result_1", getDescription()); //$NON-NLS-1$
			this.status = new MultiStatus("com.brabelia.bridges", -1, new IStatus[0], msg, null); //$NON-NLS-1$
		}

		return this.status;
	}

    public String toString() {
        String extensions = null;
        if (this.fileExtensions == null) {
            extensions = "null"; //$NON-NLS-1$
        } else {
            extensions = Arrays.asList(this.fileExtensions).toString();
        }
        
        return new StringBuffer()
                        .append("bridge=").append(this.bridge).append('\n')  //$NON-NLS-1$
                        .append("dirty=").append(this.dirty).append('\n')  //$NON-NLS-1$
                        .append("fileExtensions=").append(extensions).append('\n')  //$NON-NLS-1$
                        .append("msg=").append(this.msg).append('\n')  //$NON-NLS-1$
                        .append("sourceModelName=").append(this.sourceModelName).append('\n')  //$NON-NLS-1$
                        .append("targetLocation=").append(this.targetLocation).append('\n')  //$NON-NLS-1$
                        .append("targetFullPath=").append(this.targetFullPath).append('\n')  //$NON-NLS-1$
                        .append("targetLogicalModelName=").append(this.targetLogicalModelName).append('\n')  //$NON-NLS-1$
                        .append("targetPhysicalModelName=").append(this.targetPhysicalModelName).append('\n')  //$NON-NLS-1$
                        .append("targetRelationshipsModelName=").append(this.targetRelationshipsModelName).append('\n')  //$NON-NLS-1$
                        .append("targetDatatypeModelName=").append(this.targetDatatypeModelName).append('\n') //$NON-NLS-1$
                        .append("valid=").append(this.valid).append('\n') //$NON-NLS-1$
                        .append("warnings=").append(this.warnings).append('\n') //$NON-NLS-1$
                        .toString();
                        
    }
    
    /**
     * Maps import library names to license features. Different library names may share one
     * feature.
     */
    private Map initializeLicenseMap() {
        Map map = new HashMap();
        map.put("CaErwin3Erx", "Importer/ERwin"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("CaErwin4Xml", "Importer/ERwin"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("PopkinSa08813", "Importer/Popkin"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("PopkinSa10014", "Importer/Popkin"); //$NON-NLS-1$ //$NON-NLS-2$

        return map;
    }
    
	/**
	 * Pairs an existing resource with its replacement in the update container. Note that the
	 * constructor takes the new resource first, while addUpdateMapping takes the existing one
	 * first.
	 */
	public class UpdateMapping {
        final Resource neww;
        final Resource existing;
    
        public UpdateMapping(Resource neww, Resource existing) {
            this.neww = neww;
            this.existing = existing;
        }
        public Resource getExisting() {
            return this.existing;
        }
    
        public Resource getNew() {
            return this.neww;
        }
    }
    
}

/*
 * Receives parse callbacks while an XMI stream is read and turns them into model content, handing
 * entity creation to a BridgeEntityFactory and feature values to a BridgeFeatureMapper, both built
 * in the constructor around the same importer. read passes the stream to BridgeXmiContentHandler
 * with this adapter as the callback target, and a failure in one entity or feature is logged
 * without stopping the import. The logical, physical, relationship and data type resources are
 * created lazily by their getters and kept in fields for the whole import. finishDocument either
 * discards them on cancel or post-processes them, and finish then saves or drops each workspace
 * resource and releases all state, so the adapter cannot be used again after finish.
 */
package com.brabelia.bridges.io;

import com.brabelia.api.core.message.MessageList;
import com.brabelia.api.core.xmi.EntityInfo;
import com.brabelia.api.core.xmi.FeatureInfo;
import com.brabelia.api.core.xmi.XMIHeader;
import com.brabelia.api.core.xmi.XMIReaderAdapter;
import com.brabelia.bridges.BridgeConstants;
import com.brabelia.bridges.BridgesPlugin;
import com.brabelia.bridges.xml.xmi.BridgeXmiContentHandler;
import com.brabelia.core.BrabeLiaCoreException;
import com.brabelia.core.UserCancelledException;
import com.brabelia.core.util.ArgCheck;
import com.brabelia.modeler.internal.core.container.ContainerImpl;
import com.brabelia.modeler.internal.core.resource.xmi.MtkXmiResourceImpl;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.xml.sax.SAXException;

public class BridgeReaderAdapter implements XMIReaderAdapter {
    
    /**
     * featureMapper is given the same factory instance this adapter uses; both fields are set to
     * null in finish after cleanup.
     */
    private final BridgeImporter importer;
    private final IProgressMonitor monitor;
    private BridgeEntityFactory entityFactory;
    private BridgeFeatureMapper featureMapper;
    
    /**
     * Each resource field stays null until its getter first needs it, and finish and
     * removeResources treat null as nothing to save or remove.
     */
    private MtkXmiResourceImpl logicalResource;
    private MtkXmiResourceImpl physicalResource;
    private MtkXmiResourceImpl relationshipResource;
    private XSDResourceImpl dataTypeResource;
    
    
    /**
     * The monitor is read once here, and createEntity checks this cached instance.
     */
    public BridgeReaderAdapter(BridgeImporter importer) {
        this.importer = importer;
        this.monitor = importer.getProgressMonitor();
        this.entityFactory = new BridgeEntityFactory(this, importer);
        this.featureMapper = new BridgeFeatureMapper(importer, this.entityFactory);
    }

    /* (non-Javadoc)
     * @see com.brabelia.api.core.xmi.XMIReaderAdapter#getHeader()
     */
    public XMIHeader getHeader() {
        // No header is built or kept, so both header calls return null.
        return null;
    }

    /* (non-Javadoc)
     * @see com.brabelia.api.core.xmi.XMIReaderAdapter#setHeader(com.brabelia.api.core.xmi.XMIHeader)
     */
    public Object setHeader(XMIHeader xmiHeader) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.brabelia.api.core.xmi.XMIReaderAdapter#createEntity(com.brabelia.api.core.xmi.EntityInfo, java.lang.Object)
     */
    public Object createEntity(EntityInfo entityInfo, Object parent) {
        // Cancellation is checked before every entity and is thrown out of the parse rather than
        // logged; read hands it to the caller when it arrives directly.
        if (monitor.isCanceled()) throw new UserCancelledException();
        Object result = null;

        try {
            // Any factory exception is logged and null is returned, so the parse continues with
            // the next element.
            result = entityFactory.createEntity(entityInfo, parent);
        } catch (Exception e) {
            String className = entityInfo.getQMetaClassName();
            // Keeps only the text after the last slash for the message; for example "a/b/Column"
            // becomes "Column", while a name with no slash, or a null name, is used unchanged.
            int slash = className == null ? -1 : className.lastIndexOf('/');
            className = slash == -1 ? className : className.substring(slash + 1);
            String parentName = entityFactory.getName(parent);
            String message = BridgesPlugin.Util.getString("BridgeEntityFactory.Unexpected_exception_creating_child", //$NON-NLS-1$
                                                          className, parentName);
            importer.log(message, IStatus.ERROR, e);
        }

        return result;
    }

    /* (non-Javadoc)
     * @see com.brabelia.api.core.xmi.XMIReaderAdapter#createFeature(com.brabelia.api.core.xmi.FeatureInfo, java.lang.Object)
     */
    public void createFeature(FeatureInfo featureInfo, Object parent) {
        try {
            // Failures are reported as metaclass and feature joined by DOT, for example
            // "Column.name", and the remaining features are still processed.
            featureMapper.setFeatureValue(featureInfo, parent);
        } catch (Exception e) {
            String className = featureInfo.getMetaClassName();
            className = className + BridgeConstants.DOT + featureInfo.getName();
            
            String parentName = entityFactory.getName(parent);
            String message = BridgesPlugin.Util.getString("BridgeFeatureMapper.Unexpected_exception_setting_value", //$NON-NLS-1$
                                                          className, parentName);
            importer.log(message, IStatus.ERROR, e);
        }
    }

    /* (non-Javadoc)
     * @see com.brabelia.api.core.xmi.XMIReaderAdapter#finishEntity(java.lang.Object)
     */
    public void finishEntity(Object obj) {
    }

    /* (non-Javadoc)
     * @see com.brabelia.api.core.xmi.XMIReaderAdapter#finishFeature(com.brabelia.api.core.xmi.FeatureInfo, java.lang.Object)
     */
    public void finishFeature(FeatureInfo featureInfo, Object parent) {
    }

    /* (non-Javadoc)
     * @see com.brabelia.api.core.xmi.XMIReaderAdapter#finishDocument()
     */
    public void finishDocument() {
        if (importer.getProgressMonitor().isCanceled()) {
            // A cancelled import drops every resource created so far instead of post-processing a
            // partial model.
            removeResources();
        } else {
            // Post-processing runs once, after all entities and features in the document have been
            // delivered.
            entityFactory.postProcess();
        }
    }

    /* (non-Javadoc)
     * @see com.brabelia.api.core.xmi.XMIReaderAdapter#finish(boolean)
     */
    public void finish(boolean doSave) {
        try { 
            // An early return still runs the finally block, so state is released whether or not
            // anything is saved.
            if (!doSave) return;
            Map saveOpts = new HashMap();

        	// Each resource has its own try, so a failure on one is logged and the others are
        	// still handled; resources belonging to the update container are skipped.
        	if (isWorkspaceResource(logicalResource)) {
                try {
                    // The logical model is taken out of its resource set instead of saved when the
                    // import is physical-only or the resource has fewer than two root objects; for
                    // example, a single root gives size 1, so the resource is removed.
                    if (entityFactory.isPhysicalOnlyModel() || logicalResource.getContents().size() < 2) {
                        logicalResource.getResourceSet().getResources().remove(logicalResource);
                        logicalResource = null;
                    } else {
                        logicalResource.save(saveOpts);
                    }
                } catch (Exception e) {
                    String message = BridgesPlugin.Util.getString("BridgeReaderAdapter.Unexpected_error_saving_logical_resource_1"); //$NON-NLS-1$
                    importer.log(message, IStatus.ERROR, e);
                }
            }
            if (isWorkspaceResource(physicalResource)) {
                try {
                    // This mirrors the logical case, with the logical-only flag deciding removal.
                    if (entityFactory.isLogicalOnlyModel() || physicalResource.getContents().size() < 2) {
                        physicalResource.getResourceSet().getResources().remove(physicalResource);
                        physicalResource = null;
                    } else {
                        physicalResource.save(saveOpts);
                    }
                } catch (Exception e) {
                    String message = BridgesPlugin.Util.getString("BridgeReaderAdapter.Unexpected_error_saving_physical_resource_2"); //$NON-NLS-1$
                    importer.log(message, IStatus.ERROR, e);
                }
            }
            if (isWorkspaceResource(relationshipResource)) {
                try {
                    // Relationships are saved only when the import is neither logical-only nor
                    // physical-only and the resource has at least two root objects.
                    if (entityFactory.isLogicalOnlyModel() || entityFactory.isPhysicalOnlyModel() || 
                            relationshipResource.getContents().size() < 2) {

                        relationshipResource.getResourceSet().getResources().remove(relationshipResource);
                        relationshipResource = null;
                    } else {
                        relationshipResource.save(saveOpts);
                    }
                } catch (Exception e) {
                    String message =
                        BridgesPlugin.Util.getString("BridgeReaderAdapter.Unexpected_error_saving_relationship_resource_3"); //$NON-NLS-1$
                    importer.log(message, IStatus.ERROR, e);
                }
            }
            if (isWorkspaceResource(dataTypeResource)) {
                try {
                    // The data type resource is kept only when it has a schema holding at least
                    // one type definition.
                    if (dataTypeResource.getSchema() == null || dataTypeResource.getSchema().getTypeDefinitions().isEmpty()) {
                        dataTypeResource.getResourceSet().getResources().remove(dataTypeResource);
                        dataTypeResource = null;
                    } else {
                        dataTypeResource.save(saveOpts);
                    }
                } catch (Exception e) {
                    String message =
                        BridgesPlugin.Util.getString("BridgeReaderAdapter.Unexpected_error_saving_data_type_resource_4"); //$NON-NLS-1$
                    importer.log(message, IStatus.ERROR, e);
                }
            }
        } catch (Exception e) {
            importer.log(e.getMessage(), IStatus.ERROR, e);
        } finally {
            // This runs even after a failure, and once the factory and mapper are null, any later
            // createEntity or createFeature call fails.
            logicalResource = null;
            physicalResource = null;
            relationshipResource = null;
            dataTypeResource = null;
            
            entityFactory.cleanup();
            entityFactory = null;
            
            featureMapper.cleanup();
            featureMapper = null;
        }
    }

    /**
     *  Determines whether the supplied resource is a regular workspace resource, i.e. one that is not
     *  contained in the importer's update container.
     *  @param rsrc the resource being checked; null yields false.
     *  @return true if the resource is a workspace resource
     */
    private boolean isWorkspaceResource(Resource rsrc) {
        if (rsrc == null) return false;
        ContainerImpl updateCntr = (ContainerImpl)importer.getUpdateContainer();
        ResourceSet rs = rsrc.getResourceSet();
        // A resource is not a workspace resource when its resource set is the update container
        // itself or that container's resource set.
        if ( (updateCntr == rs) || (updateCntr.getResourceSet() == rs) ) {
        	return false;        	
        } else {
            return true;
        }
    }

    public void read(InputStream is) throws BrabeLiaCoreException {
        // A null stream is rejected before anything is parsed.
        ArgCheck.isNotNull(is);
        final MessageList messages = new MessageList();
        
        try {
            BridgeXmiContentHandler.read(is, messages, this, true);
        } catch (Exception e) {
            // Direct cancellation goes to the caller, and a cancellation wrapped in a SAXException
            // is dropped silently. Other errors are written to both the plugin log and the
            // importer log, then read returns normally.
            if (e instanceof UserCancelledException) {
                throw (UserCancelledException)e;
            } else if (e instanceof SAXException) {
                Exception cause = ((SAXException)e).getException();
                if (!(cause instanceof UserCancelledException)) {
                    String message = BridgesPlugin.Util.getString("BridgeReaderAdapter.Unexpected_Exception_reading_model___{0}_2", e.getMessage()); //$NON-NLS-1$
                    BridgesPlugin.Util.log(IStatus.ERROR, e, message);
                    importer.log(message, IStatus.ERROR, e);
                }
            } else {
                String message = BridgesPlugin.Util.getString("BridgeReaderAdapter.Unexpected_Exception_reading_model___{0}_2", e.getMessage()); //$NON-NLS-1$
                BridgesPlugin.Util.log(IStatus.ERROR, e, message);
                importer.log(message, IStatus.ERROR, e);
            }
        }
    }

    public MessageList getMessages() {
        // The MessageList filled during read is local to that call, so none is returned here.
        return null;
    }

    public MtkXmiResourceImpl getPhysicalResource() {
        // The resource is created under the importer's target physical model name. On failure the
        // error is logged, null is returned, and the field stays null, so the next call tries
        // again.
        if (physicalResource == null) {
            try {
                physicalResource = (MtkXmiResourceImpl)importer.createResource(importer.getTargetPhysicalModelName());
            } catch (BrabeLiaCoreException e) {
                importer.log(e.getMessage(), IStatus.ERROR, e);
            }
        }
        return physicalResource;
    }
    
    public MtkXmiResourceImpl getLogicalResource() {
        // This follows the same lazy, retry-on-next-call pattern, using the target logical model
        // name.
        if (logicalResource == null) {
            try {
                logicalResource = (MtkXmiResourceImpl)importer.createResource(importer.getTargetLogicalModelName());
            } catch (BrabeLiaCoreException e) {
                importer.log(e.getMessage(), IStatus.ERROR, e);
            }
        }
        return logicalResource;
    }
    
    public MtkXmiResourceImpl getRelationshipResource() {
        // This follows the same lazy pattern, using the target relationships model name.
        if (relationshipResource == null) {
            try {
                relationshipResource = (MtkXmiResourceImpl)importer.createResource(importer.getTargetRelationshipsModelName());
            } catch (BrabeLiaCoreException e) {
                importer.log(e.getMessage(), IStatus.ERROR, e);
            }
        }
        return relationshipResource;
    }
    
    public XSDResourceImpl getDatatypeResource() {
        // This follows the same lazy pattern, but the result is cast to an XSD resource, which
        // finish checks for a schema.
        if (dataTypeResource == null) {
            try {
                dataTypeResource = (XSDResourceImpl)importer.createResource(importer.getTargetDatatypeModelName());
            } catch (BrabeLiaCoreException e) {
                importer.log(e.getMessage(), IStatus.ERROR, e);
            }
        }
        return dataTypeResource;
    }

    /**
     * Resources are only removed from their resource sets; the fields keep their references until
     * finish clears them.
     */
    private void removeResources() {
        if (this.logicalResource != null) {
            this.logicalResource.getResourceSet().getResources().remove(this.logicalResource);
        }
        if (this.physicalResource != null) {
            this.physicalResource.getResourceSet().getResources().remove(this.physicalResource);
        }
        if (this.relationshipResource != null) {
            this.relationshipResource.getResourceSet().getResources().remove(this.relationshipResource);
        }
        if (this.dataTypeResource != null) {
            this.dataTypeResource.getResourceSet().getResources().remove(this.dataTypeResource);
        }
    }
    
}

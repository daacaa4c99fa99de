package com.brabelia.modeler.internal.core;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.modeler.core.ModelEditor;
import com.brabelia.modeler.core.ModelerCoreException;
import com.brabelia.modeler.internal.core.container.ContainerImpl;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.modeler.internal.core.resource.xmi.MtkXmiResourceImpl;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Edits models in the modeler's container.
 */
public class ModelEditorImpl implements ModelEditor {

    private static ContainerImpl container;

    /**
     * Sets the container whose models are edited, the one the shell's VDB context uses.
     */
    public static void setContainer(ContainerImpl modelContainer) {
        container = modelContainer;
    }

    /**
     * Adds the imported model's location, relative to the owner's, to the owner's model
     * annotation, once.
     * @see com.brabelia.modeler.core.ModelEditor#addModelImport(com.brabelia.modeler.internal.core.resource.EmfResource, org.eclipse.emf.ecore.resource.Resource)
     */
    public void addModelImport(EmfResource owner, Resource imported) throws ModelerCoreException {
        if (owner == null || imported == null) {
            return;
        }
        if (!(owner instanceof MtkXmiResourceImpl) || ((MtkXmiResourceImpl)owner).getModelAnnotation() == null) {
            throw new ModelerCoreException(DQPToolsPlugin.UTIL.getString("ModelEditorImpl.no_model_annotation", owner.getURI())); //$NON-NLS-1$
        }
        URI location = imported.getURI().deresolve(owner.getURI());
        if (!((MtkXmiResourceImpl)owner).getModelAnnotation().getModelImports().contains(location.toString())) {
            ((MtkXmiResourceImpl)owner).getModelAnnotation().getModelImports().add(location.toString());
        }
    }
}

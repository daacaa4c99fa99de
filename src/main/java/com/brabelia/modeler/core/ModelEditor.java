package com.brabelia.modeler.core;

import com.brabelia.modeler.internal.core.resource.EmfResource;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Edits the models of the modeler.
 */
public interface ModelEditor {

    /**
     * Records in the owner model that it imports (refers to objects of) the other model.
     * @throws ModelerCoreException if the owner has no model annotation to record the import in
     */
    void addModelImport(EmfResource owner, Resource imported) throws ModelerCoreException;
}

package com.brabelia.modeler.internal.core.resource;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

/**
 * Creates the {@link EmfResource}s of the model files of a VDB.
 */
public class EmfResourceFactory extends ResourceFactoryImpl {

    /**
     * @see org.eclipse.emf.ecore.resource.Resource.Factory#createResource(org.eclipse.emf.common.util.URI)
     */
    public Resource createResource(URI uri) {
        return new EmfResource(uri);
    }
}

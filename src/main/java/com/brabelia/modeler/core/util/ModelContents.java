package com.brabelia.modeler.core.util;

import com.brabelia.metamodels.core.AnnotationContainer;
import com.brabelia.metamodels.core.CoreFactory;

import java.util.Iterator;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * The roots of a model resource, found by their kind.
 */
public class ModelContents {

    private final Resource resource;

    public ModelContents(Resource resource) {
        this.resource = resource;
    }

    /**
     * @param create whether to add a container to the model when it has none
     * @return the model's annotation container, or null if it has none and create is false
     */
    public AnnotationContainer getAnnotationContainer(boolean create) {
        for (Iterator iter = resource.getContents().iterator(); iter.hasNext();) {
            Object root = iter.next();
            if (root instanceof AnnotationContainer) {
                return (AnnotationContainer)root;
            }
        }
        if (!create) {
            return null;
        }
        AnnotationContainer result = CoreFactory.eINSTANCE.createAnnotationContainer();
        resource.getContents().add(result);
        return result;
    }
}

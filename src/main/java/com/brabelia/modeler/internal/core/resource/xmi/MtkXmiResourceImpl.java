package com.brabelia.modeler.internal.core.resource.xmi;

import com.brabelia.metamodels.core.ModelAnnotation;
import com.brabelia.modeler.internal.core.resource.EmfResource;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.common.util.URI;

/**
 * A model resource of the modeler, written as XMI: its roots are a {@link ModelAnnotation}, the
 * annotation container and the model's objects.
 */
public class MtkXmiResourceImpl extends EmfResource {

    public MtkXmiResourceImpl(URI uri) {
        super(uri);
    }

    /**
     * Adds the objects as roots of the model, in one change.
     */
    public void addMany(Collection roots) {
        getContents().addAll(roots);
    }

    /**
     * @return the model's annotation, or null if it has none
     */
    public ModelAnnotation getModelAnnotation() {
        for (Iterator iter = getContents().iterator(); iter.hasNext();) {
            Object root = iter.next();
            if (root instanceof ModelAnnotation) {
                return (ModelAnnotation)root;
            }
        }
        return null;
    }
}

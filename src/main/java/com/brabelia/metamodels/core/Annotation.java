package com.brabelia.metamodels.core;

import com.brabelia.metamodels.core.impl.CodedObjectImpl;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * The description and tags of one model object, kept apart from it in the model's
 * {@link AnnotationContainer}.
 */
public class Annotation extends CodedObjectImpl {

    public Annotation(EClass eClass) {
        super(eClass);
    }

    public String getDescription() {
        return (String)get("description"); //$NON-NLS-1$
    }

    public void setDescription(String description) {
        set("description", description); //$NON-NLS-1$
    }

    /** @return the tags, names to values (both Strings) */
    public EMap getTags() {
        return (EMap)get("tags"); //$NON-NLS-1$
    }

    public EObject getAnnotatedObject() {
        return (EObject)get("annotatedObject"); //$NON-NLS-1$
    }

    public void setAnnotatedObject(EObject annotated) {
        set("annotatedObject", annotated); //$NON-NLS-1$
    }

    public AnnotationContainer getAnnotationContainer() {
        return (AnnotationContainer)get("annotationContainer"); //$NON-NLS-1$
    }

    public void setAnnotationContainer(AnnotationContainer container) {
        set("annotationContainer", container); //$NON-NLS-1$
    }
}

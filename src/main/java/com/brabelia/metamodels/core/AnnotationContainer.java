package com.brabelia.metamodels.core;

import com.brabelia.metamodels.core.impl.CodedObjectImpl;

import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * The root of a model that holds the {@link Annotation}s of the model's objects.
 */
public class AnnotationContainer extends CodedObjectImpl {

    public AnnotationContainer(EClass eClass) {
        super(eClass);
    }

    /** @return the {@link Annotation}s */
    public EList getAnnotations() {
        return (EList)get("annotations"); //$NON-NLS-1$
    }

    /**
     * @return the annotation of the object, or null if it has none
     */
    public Annotation findAnnotation(EObject annotated) {
        for (Iterator iter = getAnnotations().iterator(); iter.hasNext();) {
            Annotation annotation = (Annotation)iter.next();
            if (annotation.getAnnotatedObject() == annotated) {
                return annotation;
            }
        }
        return null;
    }
}

/*
 * Builds the core metamodel in the constructor of its single shared instance with the builders of
 * CodedPackageImpl. The feature names given here must match the strings that the typed accessors
 * pass to get and set.
 */
package com.brabelia.metamodels.core.impl;

import com.brabelia.metamodels.core.Annotation;
import com.brabelia.metamodels.core.AnnotationContainer;
import com.brabelia.metamodels.core.CoreFactory;
import com.brabelia.metamodels.core.ModelAnnotation;
import com.brabelia.metamodels.core.ModelType;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;

/**
 * The core metamodel: the annotations of a model's objects and the annotation of the model
 * itself (its description, primary metamodel, type, tags and the models it imports).
 */
public class CorePackageImpl extends CodedPackageImpl {

    public static final String eNAME = "core"; //$NON-NLS-1$
    public static final String eNS_URI = "http://www.brabelia.com/metamodels/Core"; //$NON-NLS-1$
    public static final String eNS_PREFIX = "core"; //$NON-NLS-1$

    /**
     * Reading this field runs the constructor, so every lookup through getEClass sees the finished
     * metamodel.
     */
    public static final CorePackageImpl eINSTANCE = new CorePackageImpl();

    private CorePackageImpl() {
        super(eNAME, eNS_URI, eNS_PREFIX, CoreFactory.eINSTANCE);

        // The enumeration is added first so that modelType can use it as its type below.
        EEnum modelType = eEnum(ModelType.class);

        EClass annotation = eClass(Annotation.class, false, null);
        attribute(annotation, "description", TYPES.getEString()); //$NON-NLS-1$
        // Contained string-to-string map entries, which EMF presents as an EMap.
        reference(annotation, "tags", TYPES.getEStringToStringMapEntry(), true, true); //$NON-NLS-1$
        // Not a containment: the annotated object stays in its own model and is only referred to.
        reference(annotation, "annotatedObject", TYPES.getEObject(), false, false); //$NON-NLS-1$
        EClass container = eClass(AnnotationContainer.class, false, null);
        // The container owns its annotations, and the opposite single reference lets each
        // annotation reach its container.
        opposites(reference(container, "annotations", annotation, true, true), //$NON-NLS-1$
                  reference(annotation, "annotationContainer", container, false, false)); //$NON-NLS-1$
        EClass model = eClass(ModelAnnotation.class, false, null);
        attribute(model, "description", TYPES.getEString()); //$NON-NLS-1$
        attribute(model, "primaryMetamodelUri", TYPES.getEString()); //$NON-NLS-1$
        attribute(model, "modelType", modelType); //$NON-NLS-1$
        reference(model, "tags", TYPES.getEStringToStringMapEntry(), true, true); //$NON-NLS-1$
        EAttribute imports = attribute(model, "modelImports", TYPES.getEString()); //$NON-NLS-1$
        // An unbounded attribute, so modelImports is a list of Strings.
        imports.setUpperBound(-1);
    }
}

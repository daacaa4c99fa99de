/*
 * Creates the core metamodel's objects by looking up each class's EClass in CorePackageImpl and
 * passing it to the reflective create of CodedFactoryImpl.
 */
package com.brabelia.metamodels.core;

import com.brabelia.metamodels.core.impl.CodedFactoryImpl;
import com.brabelia.metamodels.core.impl.CorePackageImpl;

/**
 * Creates the objects of the core metamodel.
 */
public class CoreFactory extends CodedFactoryImpl {

    /**
     * Shared instance, passed by CorePackageImpl as its factory.
     */
    public static final CoreFactory eINSTANCE = new CoreFactory();

    public Annotation createAnnotation() {
        return (Annotation)create(CorePackageImpl.eINSTANCE.getEClass(Annotation.class));
    }

    public AnnotationContainer createAnnotationContainer() {
        return (AnnotationContainer)create(CorePackageImpl.eINSTANCE.getEClass(AnnotationContainer.class));
    }

    public ModelAnnotation createModelAnnotation() {
        return (ModelAnnotation)create(CorePackageImpl.eINSTANCE.getEClass(ModelAnnotation.class));
    }
}

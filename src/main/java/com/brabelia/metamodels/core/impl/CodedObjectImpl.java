package com.brabelia.metamodels.core.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * Base of every object of the metamodels built in code ({@link CodedPackageImpl}). The features
 * are those of its class in the package; the typed accessors of the subclasses read and write
 * them by name.
 */
public abstract class CodedObjectImpl extends DynamicEObjectImpl {

    protected CodedObjectImpl(EClass eClass) {
        super(eClass);
    }

    protected Object get(String feature) {
        return eGet(eClass().getEStructuralFeature(feature));
    }

    protected void set(String feature, Object value) {
        eSet(eClass().getEStructuralFeature(feature), value);
    }
}

package com.brabelia.metamodels.relational;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * Base of every object of the relational metamodel. The features are those of its class in
 * {@link com.brabelia.metamodels.relational.impl.RelationalPackageImpl}; the typed accessors of
 * the subclasses read and write them by name.
 */
public abstract class RelationalEntity extends DynamicEObjectImpl {

    protected RelationalEntity(EClass eClass) {
        super(eClass);
    }

    protected Object get(String feature) {
        return eGet(eClass().getEStructuralFeature(feature));
    }

    protected void set(String feature, Object value) {
        eSet(eClass().getEStructuralFeature(feature), value);
    }

    public String getName() {
        return (String)get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }
}

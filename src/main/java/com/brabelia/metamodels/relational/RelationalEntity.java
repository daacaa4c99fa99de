package com.brabelia.metamodels.relational;

import com.brabelia.metamodels.core.impl.CodedObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * Base of every object of the relational metamodel. The features are those of its class in
 * {@link com.brabelia.metamodels.relational.impl.RelationalPackageImpl}; the typed accessors of
 * the subclasses read and write them by name.
 */
public abstract class RelationalEntity extends CodedObjectImpl {

    protected RelationalEntity(EClass eClass) {
        super(eClass);
    }

    public String getName() {
        return (String)get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }
}

package com.brabelia.metamodels.relational;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

/**
 * A key over columns of a table whose values are unique.
 */
public abstract class UniqueKey extends RelationalEntity {

    protected UniqueKey(EClass eClass) {
        super(eClass);
    }

    /** @return the key's {@link Column}s, in key order */
    public EList getColumns() {
        return (EList)get("columns"); //$NON-NLS-1$
    }
}

package com.brabelia.metamodels.relational;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

/**
 * An owner of columns.
 */
public abstract class ColumnSet extends RelationalEntity {

    protected ColumnSet(EClass eClass) {
        super(eClass);
    }

    /** @return the {@link Column}s, in order */
    public EList getColumns() {
        return (EList)get("columns"); //$NON-NLS-1$
    }
}

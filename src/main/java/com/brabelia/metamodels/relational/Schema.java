package com.brabelia.metamodels.relational;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

/**
 * A schema of a source, owning its tables and indexes.
 */
public class Schema extends RelationalEntity {

    public Schema(EClass eClass) {
        super(eClass);
    }

    public Catalog getCatalog() {
        return (Catalog)get("catalog"); //$NON-NLS-1$
    }

    public void setCatalog(Catalog catalog) {
        set("catalog", catalog); //$NON-NLS-1$
    }

    /** @return the {@link Table}s */
    public EList getTables() {
        return (EList)get("tables"); //$NON-NLS-1$
    }

    /** @return the {@link Index}es */
    public EList getIndexes() {
        return (EList)get("indexes"); //$NON-NLS-1$
    }
}

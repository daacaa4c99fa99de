package com.brabelia.metamodels.relational;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

/**
 * A catalog of a source, owning its schemas, tables and indexes.
 */
public class Catalog extends RelationalEntity {

    public Catalog(EClass eClass) {
        super(eClass);
    }

    /** @return the {@link Schema}s */
    public EList getSchemas() {
        return (EList)get("schemas"); //$NON-NLS-1$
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

package com.brabelia.metamodels.relational;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

/**
 * An index over columns, owned by a schema or a catalog.
 */
public class Index extends RelationalEntity {

    public Index(EClass eClass) {
        super(eClass);
    }

    public boolean isUnique() {
        return ((Boolean)get("unique")).booleanValue(); //$NON-NLS-1$
    }

    public void setUnique(boolean unique) {
        set("unique", Boolean.valueOf(unique)); //$NON-NLS-1$
    }

    /** @return the indexed {@link Column}s, in index order */
    public EList getColumns() {
        return (EList)get("columns"); //$NON-NLS-1$
    }

    public void setSchema(Schema schema) {
        set("schema", schema); //$NON-NLS-1$
    }

    public void setCatalog(Catalog catalog) {
        set("catalog", catalog); //$NON-NLS-1$
    }
}

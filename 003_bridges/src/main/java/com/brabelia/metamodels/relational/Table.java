package com.brabelia.metamodels.relational;

import org.eclipse.emf.ecore.EClass;

/**
 * A table, owned by a schema, a catalog or the model itself.
 */
public abstract class Table extends ColumnSet {

    protected Table(EClass eClass) {
        super(eClass);
    }

    public Schema getSchema() {
        return (Schema)get("schema"); //$NON-NLS-1$
    }

    public void setSchema(Schema schema) {
        set("schema", schema); //$NON-NLS-1$
    }

    public Catalog getCatalog() {
        return (Catalog)get("catalog"); //$NON-NLS-1$
    }
}

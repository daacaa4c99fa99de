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

    /**
     * @return the name of the table in its source: <code>schema.table</code>, or
     * <code>catalog.table</code>, or <code>table</code>
     */
    public String getSourceName() {
        RelationalEntity owner = getSchema() != null ? getSchema() : getCatalog();
        return (owner == null ? "" : owner.getName() + '.') + getName(); //$NON-NLS-1$
    }
}

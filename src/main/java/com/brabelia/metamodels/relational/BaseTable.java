package com.brabelia.metamodels.relational;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

/**
 * A physical table of a source, with its keys.
 */
public class BaseTable extends Table {

    public BaseTable(EClass eClass) {
        super(eClass);
    }

    public PrimaryKey getPrimaryKey() {
        return (PrimaryKey)get("primaryKey"); //$NON-NLS-1$
    }

    public void setPrimaryKey(PrimaryKey key) {
        set("primaryKey", key); //$NON-NLS-1$
    }

    /** @return the {@link UniqueConstraint}s */
    public EList getUniqueConstraints() {
        return (EList)get("uniqueConstraints"); //$NON-NLS-1$
    }

    /** @return the {@link ForeignKey}s */
    public EList getForeignKeys() {
        return (EList)get("foreignKeys"); //$NON-NLS-1$
    }
}

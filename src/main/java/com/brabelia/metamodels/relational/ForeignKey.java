package com.brabelia.metamodels.relational;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

/**
 * A foreign key: columns of its table that refer to a unique key.
 */
public class ForeignKey extends RelationalEntity {

    public ForeignKey(EClass eClass) {
        super(eClass);
    }

    public BaseTable getTable() {
        return (BaseTable)get("table"); //$NON-NLS-1$
    }

    public void setTable(BaseTable table) {
        set("table", table); //$NON-NLS-1$
    }

    /** @return the foreign key's {@link Column}s, in key order */
    public EList getColumns() {
        return (EList)get("columns"); //$NON-NLS-1$
    }

    public UniqueKey getUniqueKey() {
        return (UniqueKey)get("uniqueKey"); //$NON-NLS-1$
    }

    public void setUniqueKey(UniqueKey key) {
        set("uniqueKey", key); //$NON-NLS-1$
    }

    public MultiplicityKind getForeignKeyMultiplicity() {
        return (MultiplicityKind)get("foreignKeyMultiplicity"); //$NON-NLS-1$
    }

    public void setForeignKeyMultiplicity(MultiplicityKind multiplicity) {
        set("foreignKeyMultiplicity", multiplicity); //$NON-NLS-1$
    }

    public MultiplicityKind getPrimaryKeyMultiplicity() {
        return (MultiplicityKind)get("primaryKeyMultiplicity"); //$NON-NLS-1$
    }

    public void setPrimaryKeyMultiplicity(MultiplicityKind multiplicity) {
        set("primaryKeyMultiplicity", multiplicity); //$NON-NLS-1$
    }
}

package com.brabelia.metamodels.relational;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * A column: its datatype, its source's type name, length, precision, scale and nullability.
 */
public class Column extends RelationalEntity {

    public Column(EClass eClass) {
        super(eClass);
    }

    public ColumnSet getOwner() {
        return (ColumnSet)get("owner"); //$NON-NLS-1$
    }

    public String getNativeType() {
        return (String)get("nativeType"); //$NON-NLS-1$
    }

    public void setNativeType(String type) {
        set("nativeType", type); //$NON-NLS-1$
    }

    public int getLength() {
        return ((Integer)get("length")).intValue(); //$NON-NLS-1$
    }

    public void setLength(int length) {
        set("length", Integer.valueOf(length)); //$NON-NLS-1$
    }

    public int getPrecision() {
        return ((Integer)get("precision")).intValue(); //$NON-NLS-1$
    }

    public void setPrecision(int precision) {
        set("precision", Integer.valueOf(precision)); //$NON-NLS-1$
    }

    public int getScale() {
        return ((Integer)get("scale")).intValue(); //$NON-NLS-1$
    }

    public void setScale(int scale) {
        set("scale", Integer.valueOf(scale)); //$NON-NLS-1$
    }

    /** @return the column's datatype, a simple type of a datatype (XSD) model */
    public EObject getType() {
        return (EObject)get("type"); //$NON-NLS-1$
    }

    public void setType(EObject type) {
        set("type", type); //$NON-NLS-1$
    }

    public NullableType getNullable() {
        return (NullableType)get("nullable"); //$NON-NLS-1$
    }

    public void setNullable(NullableType nullable) {
        set("nullable", nullable); //$NON-NLS-1$
    }
}

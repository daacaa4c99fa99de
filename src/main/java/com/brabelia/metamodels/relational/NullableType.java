package com.brabelia.metamodels.relational;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Whether a column takes nulls, with the values of <code>java.sql.DatabaseMetaData.columnNoNulls</code>,
 * <code>columnNullable</code> and <code>columnNullableUnknown</code>.
 */
public enum NullableType implements Enumerator {
    NO_NULLS_LITERAL(0, "NO_NULLS"), //$NON-NLS-1$
    NULLABLE_LITERAL(1, "NULLABLE"), //$NON-NLS-1$
    NULLABLE_UNKNOWN_LITERAL(2, "NULLABLE_UNKNOWN"); //$NON-NLS-1$

    private final int value;
    private final String name;

    private NullableType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /** @return the type of a JDBC nullability value */
    public static NullableType get(int value) {
        return values()[value];
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getLiteral() {
        return name;
    }

    /**
     * @return the literal, the form the value takes in a model file
     */
    public String toString() {
        return name;
    }
}

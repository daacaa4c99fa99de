package com.brabelia.metamodels.relational;

import org.eclipse.emf.common.util.Enumerator;

/**
 * How many rows of one side of a foreign key match a row of the other side.
 */
public enum MultiplicityKind implements Enumerator {
    UNSPECIFIED_LITERAL(0, "UNSPECIFIED"), //$NON-NLS-1$
    ONE_LITERAL(1, "ONE"), //$NON-NLS-1$
    ZERO_ONE_LITERAL(2, "ZERO_ONE"), //$NON-NLS-1$
    MANY_LITERAL(3, "MANY"), //$NON-NLS-1$
    ZERO_MANY_LITERAL(4, "ZERO_MANY"); //$NON-NLS-1$

    private final int value;
    private final String name;

    private MultiplicityKind(int value, String name) {
        this.value = value;
        this.name = name;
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

package com.brabelia.metamodels.core;

import org.eclipse.emf.common.util.Enumerator;

/**
 * The type of a model: physical (bound to a source) or virtual (views).
 */
public enum ModelType implements Enumerator {
    PHYSICAL_LITERAL(0, "PHYSICAL"), //$NON-NLS-1$
    VIRTUAL_LITERAL(1, "VIRTUAL"); //$NON-NLS-1$

    private final int value;
    private final String name;

    private ModelType(int value, String name) {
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

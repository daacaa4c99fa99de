/*
 * Wraps an int as an identifier of the mmint protocol; two instances are equal exactly when their
 * values match, and the value itself is the hash code.
 */
package com.brabelia.core.id;

/**
 * An identifier that is an integer, made by an {@link IntegerIDFactory}.
 */
public class IntegerID implements ObjectID {

    private final int value;

    public IntegerID(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getProtocol() {
        return IntegerIDFactory.PROTOCOL;
    }

    public boolean equals(Object obj) {
        return obj instanceof IntegerID && ((IntegerID) obj).value == value;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        // For value 7 this gives "mmint:7".
        return IntegerIDFactory.PROTOCOL + ":" + value; //$NON-NLS-1$
    }
}

/*
 * Wraps a string so ids compare and hash by its text, letting a separately built, equal id find
 * the same source.
 */
package com.brabelia.common.buffer;

/**
 * Identifies a tuple source held by a {@link BufferManager}.
 */
public class TupleSourceID {

    private final String id;

    public TupleSourceID(String id) {
        this.id = id;
    }

    public boolean equals(Object obj) {
        return obj instanceof TupleSourceID && ((TupleSourceID)obj).id.equals(this.id);
    }

    public int hashCode() {
        return this.id.hashCode();
    }

    public String toString() {
        return this.id;
    }
}

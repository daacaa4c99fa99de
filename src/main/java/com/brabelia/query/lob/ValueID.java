package com.brabelia.query.lob;

import java.io.Serializable;

/**
 * A unique key to reference a LOB (Large Object) value held on the server: the value stands in the
 * results in its place, and the client reads it in chunks through this key.
 */
public class ValueID implements Serializable {

    private static long lastID;

    private final long id;

    public ValueID() {
        synchronized (ValueID.class) {
            id = ++lastID;
        }
    }

    public boolean equals(Object obj) {
        return obj instanceof ValueID && ((ValueID) obj).id == id;
    }

    public int hashCode() {
        return (int) id;
    }

    public String toString() {
        return "ValueID " + id; //$NON-NLS-1$
    }
}

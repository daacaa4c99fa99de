package com.brabelia.query.join;

import java.util.List;

/**
 * The key values of a row in a hash table. A key holding a null equals no other key, as a null
 * joins no row.
 */
public class HashKey {

    private final List values;
    private final int hash;

    public HashKey(List values) {
        this.values = values;
        this.hash = values.hashCode();
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof HashKey) || values.contains(null)) {
            return false;
        }
        return values.equals(((HashKey)obj).values);
    }

    public int hashCode() {
        return hash;
    }
}

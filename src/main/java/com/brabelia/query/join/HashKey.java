package com.brabelia.query.join;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The key values of a row in a hash table. A key holding a null equals no other key, as a null
 * joins no row. Decimal numbers equal in value are one key (3 and 3.00).
 */
public class HashKey {

    private final List values;
    private final int hash;

    public HashKey(List values) {
        this.values = keyOf(values);
        this.hash = this.values.hashCode();
    }

    /** @return the values, each as {@link #keyOf(Object)} gives it */
    public static List keyOf(List values) {
        List key = new ArrayList(values);
        for (int i = 0; i < key.size(); i++) {
            key.set(i, keyOf(key.get(i)));
        }
        return key;
    }

    /** @return a decimal number in its shortest scale (3.00 as 3), so that equal values are equal; another value as it is */
    public static Object keyOf(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal)value).stripTrailingZeros() : value;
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

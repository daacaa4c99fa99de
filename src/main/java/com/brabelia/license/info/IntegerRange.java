package com.brabelia.license.info;

import java.util.TreeSet;

/**
 * A sorted set of Integers that takes whole ranges.
 */
public class IntegerRange extends TreeSet {

    /** Adds every Integer from low to high, both included. */
    public void addRange(Integer low, Integer high) {
        for (int i = low.intValue(); i <= high.intValue(); i++) {
            add(Integer.valueOf(i));
        }
    }
}

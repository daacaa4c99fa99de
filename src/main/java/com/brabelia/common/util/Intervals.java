package com.brabelia.common.util;

/**
 * A range of rows, first to last, both included.
 */
public class Intervals {

    private final int first;
    private final int last;

    public Intervals(int first, int last) {
        this.first = first;
        this.last = last;
    }

    public int getFirst() {
        return first;
    }

    public int getLast() {
        return last;
    }

    public String toString() {
        return "[" + first + ", " + last + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}

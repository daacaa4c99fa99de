package com.brabelia.query.dependent;

import com.brabelia.common.buffer.TupleSource;

/**
 * Holds the rows of the independent side of a dependent join once they are all read.
 */
public class ResultCache {

    private TupleSource tupleSource;

    public void store(TupleSource tupleSource) {
        this.tupleSource = tupleSource;
    }

    /** @return the rows, or null while they are still being read */
    public TupleSource getTupleSource() {
        return tupleSource;
    }

    public void clear() {
        this.tupleSource = null;
    }
}

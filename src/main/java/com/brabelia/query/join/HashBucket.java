package com.brabelia.query.join;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one hash key, and whether a row of the other side matched them.
 */
public class HashBucket {

    List rows = new ArrayList();
    private boolean matched;

    public HashBucket(List firstRow) {
        rows.add(firstRow);
    }

    public void add(List row) {
        rows.add(row);
    }

    public boolean isMatched() {
        return matched;
    }

    public void markMatched() {
        this.matched = true;
    }
}

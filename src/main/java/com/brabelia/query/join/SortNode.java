/*
 * Buffers rows from addRow and replays them in order through next, which returns null past the
 * end; restart or finishGroup rewinds, while reset and advance empty it.
 */
package com.brabelia.query.join;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the left rows of a key group in memory.
 */
public class SortNode implements JoinStrategy {

    private List rows = new ArrayList();
    private int index;

    public SortNode(JoinSide side) {
    }

    public void reset() {
        advance();
    }

    /**
     * Checks emptiness, not the cursor, so reading every row leaves it false.
     */
    public boolean isExhausted() {
        return rows.isEmpty();
    }

    public List next() {
        return index < rows.size() ? (List)rows.get(index++) : null;
    }

    public void restart() {
        index = 0;
    }

    public void advance() {
        rows = new ArrayList();
        index = 0;
    }

    public void finishGroup() {
        index = 0;
    }

    public void addRow(List row) {
        rows.add(row);
    }
}

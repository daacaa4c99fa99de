package com.brabelia.common.buffer;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of rows (each a List of values) numbered from beginRow (1-based) on. The termination
 * flag marks the last batch of a source.
 */
public class TupleBatch {

    private final int beginRow;
    private final List tuples;
    private boolean terminationFlag;

    public TupleBatch(int beginRow, List tuples) {
        this.beginRow = beginRow;
        this.tuples = new ArrayList(tuples);
    }

    public int getBeginRow() {
        return this.beginRow;
    }

    public int getEndRow() {
        return this.beginRow + this.tuples.size() - 1;
    }

    public int getRowCount() {
        return this.tuples.size();
    }

    /**
     * @param row absolute row number, from getBeginRow() to getEndRow()
     */
    public List getTuple(int row) {
        return (List)this.tuples.get(row - this.beginRow);
    }

    public List getAllTuples() {
        return this.tuples;
    }

    public boolean getTerminationFlag() {
        return this.terminationFlag;
    }

    public void setTerminationFlag(boolean terminationFlag) {
        this.terminationFlag = terminationFlag;
    }
}

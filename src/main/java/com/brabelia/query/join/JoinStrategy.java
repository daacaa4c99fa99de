package com.brabelia.query.join;

import com.brabelia.api.exception.BrabeLiaComponentException;

import java.util.List;

/**
 * Holds the left rows of one key group of a merge join, to be read once per matching right row.
 */
public interface JoinStrategy {

    void reset();

    /** @return true when no group is held */
    boolean isExhausted();

    /** @return the next row of the group, or null at its end */
    List next() throws BrabeLiaComponentException;

    /** Reads the group again from its first row. */
    void restart();

    /** Drops the group. */
    void advance();

    /** The group is complete. */
    void finishGroup();

    void addRow(List row) throws BrabeLiaComponentException;
}

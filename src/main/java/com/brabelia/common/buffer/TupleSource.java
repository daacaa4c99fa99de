package com.brabelia.common.buffer;

import com.brabelia.api.exception.BrabeLiaComponentException;

import java.util.List;

/**
 * Rows read one at a time. nextTuple() gives null at the end.
 */
public interface TupleSource {

    /** @return the element symbols of the columns */
    List getSchema();

    void openSource() throws BrabeLiaComponentException;

    List nextTuple() throws BrabeLiaComponentException;

    void closeSource() throws BrabeLiaComponentException;
}

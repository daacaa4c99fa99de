package com.brabelia.common.buffer;

import java.util.List;

/**
 * Holds the rows of tuple sources while a query runs. A tuple source is filled batch by batch and
 * read through {@link #getTupleSource}.
 */
public interface BufferManager extends TupleSourceService {

    /** Status of a tuple source whose last batch has been added. */
    int STATUS_FULL = 2;

    TupleSourceID createTupleSource(List schema, String[] typeNames, String groupName, int type);

    void addTupleBatch(TupleSourceID id, TupleBatch batch) throws TupleSourceNotFoundException;

    void setStatus(TupleSourceID id, int status) throws TupleSourceNotFoundException;

    int getStatus(TupleSourceID id) throws TupleSourceNotFoundException;

    int getRowCount(TupleSourceID id) throws TupleSourceNotFoundException;

    /** @return a reader over the rows added so far, from the first */
    TupleSource getTupleSource(TupleSourceID id) throws TupleSourceNotFoundException;

    void removeTupleSource(TupleSourceID id) throws TupleSourceNotFoundException;
}

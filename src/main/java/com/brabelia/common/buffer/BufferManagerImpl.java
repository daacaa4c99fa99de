/*
 * Keeps each tuple source's schema, rows and status in memory, in a synchronized map keyed by
 * generated ids. createTupleSource registers an empty source, addTupleBatch appends a batch's
 * rows, and getTupleSource hands out a new reader over that same row list. Every other call looks
 * the id up through get, so an unknown or removed id raises TupleSourceNotFoundException.
 */
package com.brabelia.common.buffer;

import com.brabelia.api.exception.BrabeLiaComponentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The buffer manager that keeps every tuple source in memory.
 */
public class BufferManagerImpl implements BufferManager {

    private final Map sources = Collections.synchronizedMap(new HashMap());
    /**
     * Counter for ids; createTupleSource is synchronized, so each call takes a distinct number.
     */
    private int nextId = 1;

    private static class Source {
        List schema;
        List rows = new ArrayList();
        int status;
    }

    public synchronized TupleSourceID createTupleSource(List schema, String[] typeNames, String groupName, int type) {
        // For group "g", the first two calls give "g_1" and then "g_2".
        TupleSourceID id = new TupleSourceID(groupName + "_" + (nextId++)); //$NON-NLS-1$
        Source source = new Source();
        source.schema = schema;
        sources.put(id, source);
        return id;
    }

    private Source get(TupleSourceID id) throws TupleSourceNotFoundException {
        Source source = (Source)sources.get(id);
        if (source == null) {
            throw new TupleSourceNotFoundException(String.valueOf(id));
        }
        return source;
    }

    public void addTupleBatch(TupleSourceID id, TupleBatch batch) throws TupleSourceNotFoundException {
        get(id).rows.addAll(batch.getAllTuples());
    }

    public void setStatus(TupleSourceID id, int status) throws TupleSourceNotFoundException {
        get(id).status = status;
    }

    public int getStatus(TupleSourceID id) throws TupleSourceNotFoundException {
        return get(id).status;
    }

    public int getRowCount(TupleSourceID id) throws TupleSourceNotFoundException {
        return get(id).rows.size();
    }

    public TupleSource getTupleSource(TupleSourceID id) throws TupleSourceNotFoundException {
        Source source = get(id);
        // The reader shares the live row list, so rows added after this call are still read.
        return new ListTupleSource(source.schema, source.rows);
    }

    public void removeTupleSource(TupleSourceID id) throws TupleSourceNotFoundException {
        // Removing the same id twice fails on the second call.
        if (sources.remove(id) == null) {
            throw new TupleSourceNotFoundException(String.valueOf(id));
        }
    }

    /**
     * Reads a list of rows; openSource starts again at the first row.
     */
    public static class ListTupleSource implements TupleSource {
        private final List schema;
        private final List rows;
        /**
         * Starts at 0, so reading works even before openSource.
         */
        private int index;

        public ListTupleSource(List schema, List rows) {
            this.schema = schema;
            this.rows = rows;
        }

        public List getSchema() {
            return this.schema;
        }

        public void openSource() {
            this.index = 0;
        }

        public List nextTuple() throws BrabeLiaComponentException {
            // Past the last row this returns null on every call.
            return index < rows.size() ? (List)rows.get(index++) : null;
        }

        public void closeSource() {
        }

        /** @return the number of rows */
        public int getRowCount() {
            return this.rows.size();
        }
    }
}

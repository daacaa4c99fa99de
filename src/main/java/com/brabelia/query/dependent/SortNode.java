/*
 * Buffers every row of the first child, then sorts and optionally de-duplicates that list once and
 * hands it out batch by batch through a kept iterator. processBatch is called repeatedly: early
 * calls fill the buffer (resuming after the child blocks), the call that sees the child's last
 * batch builds the iterator, and later calls only drain it until setFinished. reset drops the
 * buffer and the iterator so the node can run again; clone copies only the sort settings.
 */
package com.brabelia.query.dependent;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.api.exception.query.ExpressionEvaluationException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.query.eval.ExpressionEvaluator;
import com.brabelia.query.join.HashKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads all the rows of its child, then returns them sorted (nulls first) and, when distinct,
 * without duplicate rows. The sort elements must be among the child's elements.
 */
public class SortNode extends ProcessingNode {

    /**
     * Sort keys in priority order, each looked up among the child's element positions.
     */
    private List sortElements;
    /**
     * One Boolean per sort key, true for ascending; a null list makes every key ascending.
     */
    private List ascending;
    private boolean distinct;

    /**
     * Kept across calls so that rows read before the child blocks are not lost.
     */
    private List rows;
    private Iterator output;

    public SortNode(int nodeID) {
        super(nodeID);
    }

    public void setSortSpec(List sortElements, List ascending) {
        this.sortElements = sortElements;
        this.ascending = ascending;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void reset() {
        super.reset();
        this.rows = null;
        this.output = null;
    }

    protected TupleBatch processBatch() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        if (this.output == null) {
            if (this.rows == null) {
                this.rows = new ArrayList();
            }
            // A BlockedException from the child leaves this loop with the rows read so far kept in
            // the field; the next call appends to them.
            while (true) {
                TupleBatch batch = getChildren()[0].nextBatch();
                this.rows.addAll(batch.getAllTuples());
                if (batch.getTerminationFlag()) {
                    break;
                }
            }
            List result = this.rows;
            if (this.sortElements != null && !this.sortElements.isEmpty()) {
                Map map = buildValueMap(getChildren()[0].getElements());
                final int[] columns = new int[sortElements.size()];
                for (int i = 0; i < columns.length; i++) {
                    // Each sort key becomes a column index, so the comparator reads row values by
                    // position.
                    columns[i] = ((Integer)map.get(sortElements.get(i))).intValue();
                }
                // The first unequal key decides, negated when that key is descending. With a
                // ascending and b descending, rows (1,x), (1,y), (0,z) come out as (0,z), (1,y),
                // (1,x).
                Collections.sort(result, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        for (int i = 0; i < columns.length; i++) {
                            int diff = compareValues(((List)o1).get(columns[i]), ((List)o2).get(columns[i]));
                            if (diff != 0) {
                                return ascending == null || ((Boolean)ascending.get(i)).booleanValue() ? diff : -diff;
                            }
                        }
                        return 0;
                    }
                });
            }
            if (this.distinct) {
                // putIfAbsent on a LinkedHashMap keeps the first row of each key in sorted order,
                // so removing duplicates keeps the sort.
                Map unique = new LinkedHashMap();
                for (Iterator r = result.iterator(); r.hasNext();) {
                    List row = (List)r.next();
                    unique.putIfAbsent(HashKey.keyOf(row), row);
                }
                result = new ArrayList(unique.values());
            }
            this.output = result.iterator();
            // The iterator now holds the list.
            this.rows = null;
        }
        // At most one batch per call; what remains stays in the iterator for the next call.
        while (this.output.hasNext() && !isBatchFull()) {
            addTuple((List)this.output.next());
        }
        if (!this.output.hasNext()) {
            setFinished();
        }
        return getOutputBatch();
    }

    /**
     * Nulls sort before any value; values that ExpressionEvaluator.compare cannot compare are
     * ordered by their String.valueOf forms instead.
     */
    static int compareValues(Object x, Object y) {
        if (x == null) {
            return y == null ? 0 : -1;
        }
        if (y == null) {
            return 1;
        }
        try {
            return ExpressionEvaluator.compare(x, y);
        } catch (ExpressionEvaluationException e) {
            return String.valueOf(x).compareTo(String.valueOf(y));
        }
    }

    protected void copySortBase(SortNode from, SortNode to) {
        copyBase(from, to);
        to.sortElements = from.sortElements;
        to.ascending = from.ascending;
        to.distinct = from.distinct;
    }

    public Object clone() {
        SortNode clone = new SortNode(getNodeId());
        copySortBase(this, clone);
        return clone;
    }

    public Map getProperties() {
        Map props = super.getProperties();
        // The dup-removal label wins whenever distinct is set, even with sort columns; sortCols
        // reads like "[a, b DESC]".
        props.put("type", distinct ? "Dup Removal" : "Sort"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (sortElements != null) {
            List cols = new ArrayList();
            for (int i = 0; i < sortElements.size(); i++) {
                cols.add(sortElements.get(i) + (ascending == null || ((Boolean)ascending.get(i)).booleanValue() ? "" : " DESC")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            props.put("sortCols", String.valueOf(cols)); //$NON-NLS-1$
        }
        return props;
    }
}

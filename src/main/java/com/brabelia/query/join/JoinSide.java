/*
 * Holds one input of a join. Rows come from the child node batch by batch, and every row read is
 * appended to tupleBuffer so the side can be replayed. With sort set, the first nextRow() drains
 * the child, pairs each row with its key, sorts by key and then serves rows from the buffer.
 * fetchAllRows() drains the child without sorting and leaves the read position at the end.
 * rewind() switches a side whose child is finished to reading the buffer from the start, and
 * keyOf() evaluates the key expressions against a row.
 */
package com.brabelia.query.join;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.common.buffer.TupleSourceID;
import com.brabelia.query.dependent.ProcessingNode;
import com.brabelia.query.eval.ExpressionEvaluator;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.util.VariableContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * One side of a join: its child node, columns and key expressions, and the rows read so far.
 * Rows stream from the child until the side is buffered whole (fetchChildRows) or sorted; a
 * buffered side is read again from the start after a release.
 */
public class JoinSide {

    /** status of a side with no more rows */
    public static final int EXHAUSTED = 3;

    /**
     * 0 while rows may remain; EXHAUSTED once readRow or fetchAllRows has found the end; set back
     * to 0 by rewind().
     */
    public int status;
    public List currentRow;
    public List sortKey;
    public ProcessingNode plan;
    public TupleSourceID tupleSource;
    public List columns;
    /** the rows read from the child */
    public List tupleBuffer = new ArrayList();

    List keyExpressions;
    boolean sort;
    private Map columnMap;
    private boolean childDone;
    private boolean buffered;
    private int bufferIndex;
    private TupleBatch batch;
    private int batchRow;

    JoinSide(ProcessingNode plan, List keyExpressions) {
        this.plan = plan;
        this.columns = plan.getElements();
        this.keyExpressions = keyExpressions;
        this.columnMap = plan.buildValueMap(columns);
    }

    List nextRow() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        if (this.sort && !this.buffered) {
            fetchAll();
            final int size = keyExpressions.size();
            // Keys are compared column by column, and a null sorts before any other value; for
            // example, keys [null, 2] and [1, 0] give -1 on the first column.
            Collections.sort(tupleBuffer, new Comparator() {
                public int compare(Object o1, Object o2) {
                    List k1 = (List)((Object[])o1)[1];
                    List k2 = (List)((Object[])o2)[1];
                    for (int i = 0; i < size; i++) {
                        int diff = compareKey(k1.get(i), k2.get(i));
                        if (diff != 0) {
                            return diff;
                        }
                    }
                    return 0;
                }
            });
            // keep the rows only, in key order
            for (int i = 0; i < tupleBuffer.size(); i++) {
                // During the sort each entry is a {row, key} pair built by fetchAll(); this loop
                // turns the buffer back into plain rows.
                tupleBuffer.set(i, ((Object[])tupleBuffer.get(i))[0]);
            }
            this.buffered = true;
        }
        if (this.buffered) {
            return bufferIndex < tupleBuffer.size() ? (List)tupleBuffer.get(bufferIndex++) : null;
        }
        return streamRow();
    }

    private List streamRow() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        while (true) {
            if (batch != null && batchRow <= batch.getEndRow()) {
                List row = batch.getTuple(batchRow++);
                tupleBuffer.add(row);
                return row;
            }
            // Only the terminating batch ends the stream; an exhausted batch that is not final
            // just leads to fetching another.
            if (batch != null && batch.getTerminationFlag()) {
                childDone = true;
                return null;
            }
            // If the child blocks, batch and batchRow keep their old values, so the next call
            // resumes where the last one stopped.
            batch = plan.nextBatch();
            batchRow = batch.getBeginRow();
        }
    }

    private void fetchAll() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        List row;
        while ((row = streamRow()) != null) {
            // streamRow has just appended this row, so the last entry is replaced by the pair that
            // the sort compares on.
            tupleBuffer.set(tupleBuffer.size() - 1, new Object[] {row, keyOf(row)});
        }
    }

    private static int compareKey(Object x, Object y) {
        if (x == null) {
            return y == null ? 0 : -1;
        }
        if (y == null) {
            return 1;
        }
        try {
            return ExpressionEvaluator.compare(x, y);
        } catch (BrabeLiaProcessingException e) {
            // Values the evaluator cannot compare fall back to their string forms, so "10" sorts
            // before "9".
            return String.valueOf(x).compareTo(String.valueOf(y));
        }
    }

    /**
     * Reads the whole child into the buffer.
     */
    void fetchAllRows() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        if (!this.buffered) {
            while (nextRow() != null) {
                // buffered by nextRow
            }
            this.buffered = true;
            // The position is left at the end, so nextRow() returns null until rewind() is called.
            this.bufferIndex = tupleBuffer.size();
        }
        this.status = EXHAUSTED;
    }

    /**
     * Reads the buffered rows again from the first.
     */
    void rewind() {
        // A side still streaming from an unfinished child is left as it is, because its buffer
        // does not yet hold all the rows.
        if (this.buffered || this.childDone) {
            this.buffered = true;
            this.bufferIndex = 0;
            this.status = 0;
        }
    }

    List keyOf(List row) throws BrabeLiaComponentException, BrabeLiaProcessingException {
        if (keyExpressions == null) {
            // With no key expressions, every row has the same empty key.
            return Collections.EMPTY_LIST;
        }
        List key = new ArrayList(keyExpressions.size());
        CommandContext context = plan.getContext();
        VariableContext variables = plan.getVariableContext();
        for (int i = 0; i < keyExpressions.size(); i++) {
            key.add(ExpressionEvaluator.evaluate((Expression)keyExpressions.get(i), columnMap, row, variables, context));
        }
        return key;
    }
}

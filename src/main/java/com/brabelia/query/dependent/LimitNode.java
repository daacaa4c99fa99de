/*
 * Works out the limit and offset once, in open, and then filters each batch of the child. The skip
 * count goes down and the returned count goes up across batches, so open must run before the first
 * processBatch and again before any rerun.
 */
package com.brabelia.query.dependent;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.query.eval.ExpressionEvaluator;
import com.brabelia.query.sql.symbol.Expression;

import java.util.Collections;
import java.util.Map;

/**
 * Skips the first offset rows of its child and returns at most limit rows after them.
 */
public class LimitNode extends ProcessingNode {

    private Expression limitExpr;
    private Expression offsetExpr;
    private int limit;
    private int skip;
    private int returned;

    /**
     * @param limit the most rows returned, or null for all
     * @param offset the rows skipped, or null for none
     */
    public LimitNode(int nodeID, Expression limit, Expression offset) {
        super(nodeID);
        this.limitExpr = limit;
        this.offsetExpr = offset;
    }

    public void open() throws BrabeLiaComponentException {
        super.open();
        try {
            // The expressions are evaluated with no row, so they can only use constants and
            // variables, and must give a Number; -1 stands for no limit.
            this.limit = limitExpr == null ? -1 : ((Number)ExpressionEvaluator.evaluate(limitExpr, Collections.EMPTY_MAP, Collections.EMPTY_LIST, getVariableContext(), getContext())).intValue();
            this.skip = offsetExpr == null ? 0 : ((Number)ExpressionEvaluator.evaluate(offsetExpr, Collections.EMPTY_MAP, Collections.EMPTY_LIST, getVariableContext(), getContext())).intValue();
        } catch (BrabeLiaProcessingException e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        }
        this.returned = 0;
    }

    protected TupleBatch processBatch() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        // Once the limit is reached, the node finishes without pulling from its child again; a
        // limit of 0 finishes on the first call.
        if (limit >= 0 && returned >= limit) {
            setFinished();
            return getOutputBatch();
        }
        TupleBatch batch = getChildren()[0].nextBatch();
        for (int i = batch.getBeginRow(); i <= batch.getEndRow(); i++) {
            // For example, with an offset of 2 and a limit of 3 over rows 1 to 10 in one batch,
            // rows 1 and 2 are skipped, rows 3 to 5 are returned, and the rest are dropped.
            if (skip > 0) {
                skip--;
            } else if (limit < 0 || returned < limit) {
                addTuple(batch.getTuple(i));
                returned++;
            }
        }
        // Finishes when the limit is reached even if the child has more rows.
        if (batch.getTerminationFlag() || (limit >= 0 && returned >= limit)) {
            setFinished();
        }
        return getOutputBatch();
    }

    public Object clone() {
        // The clone gets the expressions only; open evaluates its limit and offset again.
        LimitNode clone = new LimitNode(getNodeId(), limitExpr, offsetExpr);
        copyBase(this, clone);
        return clone;
    }

    public Map getProperties() {
        Map props = super.getProperties();
        props.put("type", "Limit"); //$NON-NLS-1$ //$NON-NLS-2$
        return props;
    }
}

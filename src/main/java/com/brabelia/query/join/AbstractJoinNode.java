package com.brabelia.query.join;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.common.buffer.TupleSourceService;
import com.brabelia.query.dependent.ProcessingNode;
import com.brabelia.query.processor.PlanNode;
import com.brabelia.query.sql.lang.JoinType;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.util.ProcessingContext;
import com.brabelia.query.util.VariableContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A join algorithm run by a join node: next() gives one joined row (left columns, then right
 * ones) per call, or null when the call gave none; state 0 means finished.
 */
public abstract class AbstractJoinNode implements Cloneable {

    protected JoinSide leftSide;
    protected JoinSide rightSide;
    protected short state;
    protected boolean useSort;
    protected boolean built;
    protected boolean rightExhausted;
    protected JoinType joinType;
    /** nulls in place of a right row that matched nothing */
    protected List nullRow;
    protected TupleSourceService tupleSourceService;
    protected CommandContext connection;
    protected VariableContext evaluationContext;

    public void initialize(PlanNode planNode, ProcessingContext context, BufferManager manager, JoinType type, boolean useSort)
        throws BrabeLiaComponentException {
        ProcessingNode[] children = planNode.getChildren();
        this.leftSide = new JoinSide(children[0], planNode.getLeftExpressions());
        this.rightSide = new JoinSide(children[1], planNode.getRightExpressions());
        this.joinType = type;
        this.useSort = useSort;
        this.built = false;
        this.rightExhausted = false;
        this.tupleSourceService = manager;
        this.connection = (CommandContext)context;
        this.evaluationContext = planNode.getVariableContext();
        this.nullRow = Arrays.asList(new Object[rightSide.columns.size()]);
    }

    public abstract List next() throws BrabeLiaComponentException, BrabeLiaProcessingException;

    public void reset() {
        this.built = false;
        this.rightExhausted = false;
    }

    public short getStatus() {
        return state;
    }

    /**
     * @return the row and its key values; both null once the side has no more rows (status 3)
     */
    protected List[] readRow(JoinSide side) throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        List row = side.nextRow();
        if (row == null) {
            side.status = JoinSide.EXHAUSTED;
            return new List[2];
        }
        return new List[] {row, side.keyOf(row)};
    }

    /**
     * Reads all the rows of the side's child into its buffer.
     */
    protected void fetchChildRows(JoinSide side) throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        side.fetchAllRows();
    }

    /**
     * Makes the buffered rows of the side readable again from the first.
     */
    protected void release(JoinSide side) {
        side.rewind();
    }

    protected List combine(List left, List right) {
        List row = new ArrayList(left.size() + right.size());
        row.addAll(left);
        row.addAll(right);
        return row;
    }

    protected Map createMapping(List elements) {
        Map map = new HashMap();
        for (int i = 0; i < elements.size(); i++) {
            map.put(elements.get(i), new Integer(i));
        }
        return map;
    }

    public abstract Object clone();
}

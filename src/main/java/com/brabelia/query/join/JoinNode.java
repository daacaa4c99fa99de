/*
 * Runs a join of its two children through a join strategy. open() prepares the strategy, then each
 * processBatch() pulls joined rows from the strategy's next() until the batch fills or the
 * strategy's status reaches 0. Rows are filtered here with the join criteria except when there are
 * none, when the strategy is a nested loop join (which receives the criteria in open()), or when
 * the join type is streaming. By default the output columns are the left child's followed by the
 * right child's.
 */
package com.brabelia.query.join;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.query.dependent.ProcessingNode;
import com.brabelia.query.eval.CriteriaEvaluator;
import com.brabelia.query.processor.PlanNode;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.JoinType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Joins its two children with a join strategy (hash, merge or nested loop). The output row is the
 * left row followed by the right row. A merge join reads each side sorted on its keys; the join
 * criteria is evaluated by a nested loop join, and on the rows of an inner hash or merge join
 * (the keys of an outer one are its whole criteria).
 */
public class JoinNode extends ProcessingNode implements PlanNode {

    private JoinType joinType = JoinType.JOIN_INNER;
    private AbstractJoinNode joinStrategy;
    private List leftExpressions;
    private List rightExpressions;
    private Criteria joinCriteria;
    private Map combinedMap;

    public JoinNode(int nodeID) {
        super(nodeID);
    }

    public void setJoinType(JoinType joinType) {
        this.joinType = joinType;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public void setJoinStrategy(AbstractJoinNode joinStrategy) {
        this.joinStrategy = joinStrategy;
    }

    public AbstractJoinNode getJoinStrategy() {
        return joinStrategy;
    }

    public void setJoinExpressions(List leftExpressions, List rightExpressions) {
        this.leftExpressions = leftExpressions;
        this.rightExpressions = rightExpressions;
    }

    public List getLeftExpressions() {
        return leftExpressions;
    }

    public List getRightExpressions() {
        return rightExpressions;
    }

    public void setJoinCriteria(Criteria joinCriteria) {
        this.joinCriteria = joinCriteria;
    }

    public Criteria getJoinCriteria() {
        return joinCriteria;
    }

    public void initialize() throws BrabeLiaComponentException {
        super.initialize();
        // When no output columns were set, they become the left child's columns followed by the
        // right child's, the same order that combine() uses for the values of a joined row.
        if (getElements() == null || getElements().isEmpty()) {
            List elements = new ArrayList(getChildren()[0].getElements());
            elements.addAll(getChildren()[1].getElements());
            setElements(elements);
        }
        // Maps each output column to its position in a joined row, so the criteria can be
        // evaluated against that row in processBatch().
        this.combinedMap = buildValueMap(getElements());
    }

    public void open() throws BrabeLiaComponentException {
        super.open();
        // Only a nested loop strategy is given the criteria; rows from other strategies are
        // filtered in processBatch().
        if (joinStrategy instanceof NestedLoopJoinNode) {
            ((NestedLoopJoinNode)joinStrategy).setCriteria(joinCriteria);
        }
        joinStrategy.initialize(this, getContext(), getBufferManager(), joinType, false);
        // These flags are set after initialize(), because initialize() creates new JoinSide
        // objects and would drop any flags set earlier. With them set, each side returns its rows
        // in key order.
        if (joinStrategy instanceof MergeJoinNode) {
            joinStrategy.leftSide.sort = true;
            joinStrategy.rightSide.sort = true;
        }
    }

    protected TupleBatch processBatch() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        while (!isBatchFull()) {
            if (joinStrategy.getStatus() == 0) {
                setFinished();
                break;
            }
            // A null result means this call produced no row, so the loop calls again until the
            // batch is full or the status is 0.
            List row = joinStrategy.next();
            if (row != null && (joinCriteria == null || joinStrategy instanceof NestedLoopJoinNode || joinType.isStreaming()
                                || CriteriaEvaluator.evaluate(joinCriteria, combinedMap, row, getVariableContext(), getContext()))) {
                addTuple(row);
            }
        }
        return getOutputBatch();
    }

    public void reset() {
        super.reset();
        // The strategy is reset too, which clears its built and right-exhausted flags so the next
        // run starts over.
        joinStrategy.reset();
    }

    public Object clone() {
        JoinNode clone = new JoinNode(getNodeId());
        copyBase(this, clone);
        clone.joinType = joinType;
        // The strategy is cloned so the two nodes do not share join state. The expressions and
        // criteria are shared references, and combinedMap is left for initialize() to build.
        clone.joinStrategy = (AbstractJoinNode)joinStrategy.clone();
        clone.leftExpressions = leftExpressions;
        clone.rightExpressions = rightExpressions;
        clone.joinCriteria = joinCriteria;
        return clone;
    }

    public Map getProperties() {
        Map props = super.getProperties();
        props.put("type", "Join"); //$NON-NLS-1$ //$NON-NLS-2$
        props.put("joinType", String.valueOf(joinType)); //$NON-NLS-1$
        props.put("joinStrategy", String.valueOf(joinStrategy)); //$NON-NLS-1$
        if (joinCriteria != null) {
            props.put("joinCriteria", joinCriteria.toString()); //$NON-NLS-1$
        }
        return props;
    }
}

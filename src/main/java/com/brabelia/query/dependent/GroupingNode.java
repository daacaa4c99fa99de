/*
 * Gathers every row of its child into groups, then returns one row per group in the order each
 * group first appeared, a batch at a time. The groups map and the output iterator survive from one
 * processBatch call to the next, and reset clears both. If the child throws BlockedException part
 * way through, the rows already grouped stay in the map, and the next call keeps reading into it.
 * Once the child's last batch arrives, output walks the groups, and each element is computed by
 * aggregate or from the group's first row.
 */
package com.brabelia.query.dependent;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.common.types.TransformationException;
import com.brabelia.query.eval.ExpressionEvaluator;
import com.brabelia.query.join.HashKey;
import com.brabelia.query.sql.symbol.AggregateSymbol;
import com.brabelia.query.sql.symbol.Expression;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Groups the rows of its child by the grouping elements and returns one row per group: each output
 * element is an aggregate (COUNT, SUM, AVG, MIN, MAX) over the group's rows, or an expression of
 * the grouping elements. Without grouping elements all rows form one group, even when there are
 * none.
 */
public class GroupingNode extends ProcessingNode {

    private List groupingElements;
    private Map groups;
    private Iterator output;

    public GroupingNode(int nodeID) {
        super(nodeID);
    }

    public void setGroupingElements(List groupingElements) {
        this.groupingElements = groupingElements;
    }

    public void reset() {
        super.reset();
        this.groups = null;
        this.output = null;
    }

    protected TupleBatch processBatch() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        // Maps each of the child's elements to its position in the child's rows, so the grouping,
        // aggregate and plain expressions can read the values of a row.
        Map map = buildValueMap(getChildren()[0].getElements());
        if (this.output == null) {
            if (this.groups == null) {
                this.groups = new LinkedHashMap();
            }
            while (true) {
                TupleBatch batch = getChildren()[0].nextBatch();
                for (int i = batch.getBeginRow(); i <= batch.getEndRow(); i++) {
                    List tuple = batch.getTuple(i);
                    List key = new ArrayList();
                    for (int k = 0; groupingElements != null && k < groupingElements.size(); k++) {
                        key.add(ExpressionEvaluator.evaluate((Expression)groupingElements.get(k), map, tuple, getVariableContext(), getContext()));
                    }
                    // The key goes through HashKey.keyOf before the lookup, as distinct aggregate
                    // values do, so rows with equal grouping values land in the same list.
                    key = HashKey.keyOf(key);
                    List rows = (List)groups.get(key);
                    if (rows == null) {
                        rows = new ArrayList();
                        groups.put(key, rows);
                    }
                    rows.add(tuple);
                }
                if (batch.getTerminationFlag()) {
                    break;
                }
            }
            // With no rows and no grouping elements, one empty group is added so that a single row
            // still comes out: COUNT gives 0, while SUM, AVG, MIN, MAX and plain elements give
            // null.
            if (groups.isEmpty() && (groupingElements == null || groupingElements.isEmpty())) {
                groups.put(new ArrayList(), new ArrayList());
            }
            this.output = groups.values().iterator();
        }
        // Stops once the batch holds batch-size rows; the groups left over stay in output for the
        // next call.
        while (this.output.hasNext() && !isBatchFull()) {
            List rows = (List)this.output.next();
            List result = new ArrayList();
            for (Iterator e = getElements().iterator(); e.hasNext();) {
                Expression element = (Expression)e.next();
                if (element instanceof AggregateSymbol) {
                    result.add(aggregate((AggregateSymbol)element, map, rows));
                } else {
                    // A plain element takes its value from the group's first row.
                    result.add(rows.isEmpty() ? null : ExpressionEvaluator.evaluate(element, map, (List)rows.get(0), getVariableContext(), getContext()));
                }
            }
            addTuple(result);
        }
        if (!this.output.hasNext()) {
            setFinished();
        }
        return getOutputBatch();
    }

    private Object aggregate(AggregateSymbol aggregate, Map map, List rows) throws BrabeLiaComponentException, BrabeLiaProcessingException {
        String function = aggregate.getAggregateFunction();
        Collection values = aggregate.isDistinct() ? (Collection)new LinkedHashSet() : new ArrayList();
        for (Iterator r = rows.iterator(); r.hasNext();) {
            List tuple = (List)r.next();
            // With no expression, each row counts as TRUE; null values are dropped, so a COUNT
            // over an expression counts only its non-null values.
            Object value = aggregate.getExpression() == null ? Boolean.TRUE
                : ExpressionEvaluator.evaluate(aggregate.getExpression(), map, tuple, getVariableContext(), getContext());
            if (value != null) {
                values.add(aggregate.isDistinct() ? HashKey.keyOf(value) : value);
            }
        }
        // COUNT is checked before the empty test so that an empty group gives 0 rather than null.
        if ("COUNT".equals(function)) { //$NON-NLS-1$
            return new Integer(values.size());
        }
        if (values.isEmpty()) {
            return null;
        }
        Object result = null;
        if ("MIN".equals(function) || "MAX".equals(function)) { //$NON-NLS-1$ //$NON-NLS-2$
            for (Iterator v = values.iterator(); v.hasNext();) {
                Object value = v.next();
                // The first value becomes the result with no comparison; each later value replaces
                // it only if it is strictly smaller (MIN) or larger (MAX).
                int diff = result == null ? 0 : SortNode.compareValues(value, result);
                if (result == null || ("MIN".equals(function) ? diff < 0 : diff > 0)) { //$NON-NLS-1$
                    result = value;
                }
            }
            return result;
        }
        BigDecimal sum = new BigDecimal(0);
        for (Iterator v = values.iterator(); v.hasNext();) {
            // Each value is read through its string form, so it must print as a number: for
            // example, 1 and 2 sum to 3.
            sum = sum.add(new BigDecimal(v.next().toString()));
        }
        result = sum;
        if ("AVG".equals(function)) { //$NON-NLS-1$
            // For example, the values 1 and 2 average to 1.5000000000 (scale 10, half up), which
            // is then turned into the aggregate's type.
            result = sum.divide(new BigDecimal(values.size()), 10, BigDecimal.ROUND_HALF_UP);
        }
        try {
            return DataTypeManager.transformValue(result, aggregate.getType());
        } catch (TransformationException e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        }
    }

    public Object clone() {
        GroupingNode clone = new GroupingNode(getNodeId());
        copyBase(this, clone);
        // The clone shares the list of grouping elements but gets no groups or output, so it
        // starts from the child's first row.
        clone.groupingElements = this.groupingElements;
        return clone;
    }

    public Map getProperties() {
        Map props = super.getProperties();
        props.put("type", "Grouping"); //$NON-NLS-1$ //$NON-NLS-2$
        props.put("groupCols", String.valueOf(groupingElements)); //$NON-NLS-1$
        return props;
    }
}

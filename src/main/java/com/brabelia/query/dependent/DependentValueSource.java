package com.brabelia.query.dependent;

import com.brabelia.api.exception.query.ExpressionEvaluationException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.query.eval.ExpressionEvaluator;
import com.brabelia.query.optimizer.plan.join.JoinStrategy;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.util.CommandContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The distinct values that the independent side of a dependent join gives for one element of the
 * dependent side; sorted when the join merges.
 */
public class DependentValueSource {

    private final Expression sourceExpression;
    private final JoinStrategy joinStrategy;
    private final Set values = new LinkedHashSet();

    public DependentValueSource(Expression dependentElement, BufferManager bufferManager, CommandContext context, JoinStrategy joinStrategy, Map elementMap) {
        this.sourceExpression = dependentElement;
        this.joinStrategy = joinStrategy;
    }

    /**
     * Adds the first value of the list.
     */
    public void addValues(List valueList) {
        this.values.add(valueList.get(0));
    }

    public int size() {
        return this.values.size();
    }

    /** @return the element of the dependent side the values are for */
    public Expression getSourceExpression() {
        return this.sourceExpression;
    }

    public List getValues() {
        List result = new ArrayList(this.values);
        if (JoinStrategy.MERGE.equals(this.joinStrategy)) {
            Collections.sort(result, new Comparator() {
                public int compare(Object o1, Object o2) {
                    try {
                        return ExpressionEvaluator.compare(o1, o2);
                    } catch (ExpressionEvaluationException e) {
                        return 0;
                    }
                }
            });
        }
        return result;
    }
}

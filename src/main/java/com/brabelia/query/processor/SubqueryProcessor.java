/*
 * Evaluates subqueries for the expression and criteria evaluators. The first getValues() looks up
 * the subquery's plan in the owning plan's subquery map and wraps the outer row in a variable
 * context. The second getValues() runs a copy of that plan to its end and returns the first column
 * of every row. Each run gets its own cloned context with a nested processor, so the subqueries
 * inside a subquery are resolved through that subquery's own plan.
 */
package com.brabelia.query.processor;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.query.execution.ExecutionPlugin;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.util.VariableContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Gives the evaluators the values of a subquery by running the plan that the optimizer made for
 * it, with the variables of the outer row.
 */
public class SubqueryProcessor implements CommandContext.SubqueryEvaluator {

    private final ProcessorPlan plan;
    private final BufferManager bufferManager;
    private final ProcessorDataManager dataManager;

    public SubqueryProcessor(ProcessorPlan plan, BufferManager bufferManager, ProcessorDataManager dataManager) {
        this.plan = plan;
        this.bufferManager = bufferManager;
        this.dataManager = dataManager;
    }

    public List getValues(Command subquery, Map elements, List tuple, VariableContext variables) throws BrabeLiaComponentException {
        // The owning plan's map is a HashMap, so the command must be equal to the key registered
        // through addSubqueryPlan.
        ProcessorPlan subPlan = plan.getSubqueryPlan(subquery);
        if (subPlan == null) {
            throw new BrabeLiaComponentException(ExecutionPlugin.Util.getString("SubqueryProcessor.no_plan", subquery)); //$NON-NLS-1$
        }
        return getValues(subPlan, new VariableContext(variables, subquery, elements, tuple));
    }

    /**
     * @return the first column of the rows of a copy of the plan, run with the variables
     */
    public List getValues(ProcessorPlan subPlan, VariableContext variables) throws BrabeLiaComponentException {
        // A fresh copy per call keeps repeated evaluations, such as one per outer row, from
        // sharing node state.
        subPlan = (ProcessorPlan)subPlan.clone();
        // The owning plan must already be initialized. The clone's tuple source is cleared, so the
        // copy's context names no results tuple source.
        CommandContext context = (CommandContext)plan.getContext().clone();
        context.setTupleSourceID(null);
        context.setSubqueryEvaluator(new SubqueryProcessor(subPlan, bufferManager, dataManager));
        subPlan.initialize(context, dataManager, bufferManager);
        if (variables != null) {
            subPlan.setVariableContext(new VariableContext(variables));
        }
        List values = new ArrayList();
        try {
            subPlan.open();
            while (true) {
                TupleBatch batch;
                try {
                    batch = subPlan.nextBatch();
                } catch (BlockedException e) {
                    continue;
                }
                for (Iterator i = batch.getAllTuples().iterator(); i.hasNext();) {
                    // Only column 0 is kept: rows [5,'x'] and [7,'y'] give [5, 7].
                    values.add(((List)i.next()).get(0));
                }
                if (batch.getTerminationFlag()) {
                    break;
                }
            }
        } catch (BrabeLiaProcessingException e) {
            // Processing failures are rethrown as component exceptions, keeping the message.
            throw new BrabeLiaComponentException(e, e.getMessage());
        } finally {
            subPlan.close();
        }
        return values;
    }
}

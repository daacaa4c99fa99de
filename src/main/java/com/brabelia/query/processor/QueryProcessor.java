/*
 * Drives one plan to its end and stores every batch it yields in a buffer-manager tuple source.
 * process() first picks the target: the context's tuple source if it has one, else a new one built
 * from the plan's output columns. It then installs a subquery evaluator backed by the plan's
 * subquery plans if the context has none. Last, it initializes and opens the plan, pulls batches
 * until one carries the termination flag, and closes the plan. getResultsID() is null until
 * process() has chosen the target.
 */
package com.brabelia.query.processor;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.common.buffer.TupleSourceID;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.util.TypeNameUtil;

import java.util.List;

/**
 * Runs a plan to its end and puts its rows into a tuple source of the buffer manager: the one the
 * context names, else a new one ({@link #getResultsID()}).
 */
public class QueryProcessor {

    private ProcessorPlan plan;
    private CommandContext context;
    private BufferManager bufferManager;
    private ProcessorDataManager dataManager;
    private TupleSourceID resultsID;

    public QueryProcessor(ProcessorPlan plan, CommandContext context, BufferManager bufferManager, ProcessorDataManager dataManager) {
        this.plan = plan;
        this.context = context;
        this.bufferManager = bufferManager;
        this.dataManager = dataManager;
    }

    public ProcessorPlan getProcessorPlan() {
        return plan;
    }

    public TupleSourceID getResultsID() {
        return resultsID;
    }

    public void process() throws BrabeLiaComponentException, BrabeLiaProcessingException {
        List columns = plan.getOutputElements();
        this.resultsID = context.getTupleSourceID();
        if (this.resultsID == null) {
            this.resultsID = bufferManager.createTupleSource(columns, TypeNameUtil.getTypeNames(columns), context.getConnectionID(), 1);
        }
        // An evaluator a caller already installed is kept; otherwise subqueries are answered
        // through this plan's own subquery plans.
        if (context.getSubqueryEvaluator() == null) {
            context.setSubqueryEvaluator(new SubqueryProcessor(plan, bufferManager, dataManager));
        }
        plan.initialize(context, dataManager, bufferManager);
        try {
            plan.open();
            while (true) {
                TupleBatch batch;
                try {
                    batch = plan.nextBatch();
                } catch (BlockedException e) {
                    // the rows asked for are not there yet: ask again
                    Thread.yield();
                    continue;
                }
                // The batch is stored before its flag is checked, so the rows of the last batch
                // are kept too.
                bufferManager.addTupleBatch(resultsID, batch);
                if (batch.getTerminationFlag()) {
                    break;
                }
            }
            // Reached only after the terminating batch; if any step throws, the status is never
            // set, though the finally block still closes the plan.
            bufferManager.setStatus(resultsID, BufferManager.STATUS_FULL);
        } finally {
            plan.close();
        }
    }
}

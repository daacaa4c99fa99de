package com.brabelia.query.processor;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.util.VariableContext;

import com.brabelia.query.sql.lang.Command;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the processor runs: initialize, open, then batches until the one with the termination flag,
 * then close.
 */
public abstract class ProcessorPlan implements Cloneable {

    private CommandContext context;
    private ProcessorDataManager dataManager;
    private BufferManager bufferManager;
    protected Map subqueryPlans = new HashMap();

    /**
     * The plan of a subquery (of a criteria or expression) of this plan's command.
     */
    public void addSubqueryPlan(Command subquery, ProcessorPlan plan) {
        this.subqueryPlans.put(subquery, plan);
    }

    public ProcessorPlan getSubqueryPlan(Command subquery) {
        return (ProcessorPlan)this.subqueryPlans.get(subquery);
    }

    /** The plans of all the subqueries of this plan's command. */
    public Collection getSubqueryPlans() {
        return this.subqueryPlans.values();
    }

    public void initialize(CommandContext context, ProcessorDataManager dataMgr, BufferManager bufferMgr) {
        this.context = context;
        this.dataManager = dataMgr;
        this.bufferManager = bufferMgr;
    }

    public CommandContext getContext() {
        return context;
    }

    public ProcessorDataManager getDataManager() {
        return dataManager;
    }

    public BufferManager getBufferManager() {
        return bufferManager;
    }

    /**
     * The variables the plan's expressions read (e.g. the values of an outer row).
     */
    public abstract void setVariableContext(VariableContext variables);

    /** @return the symbols of the output columns */
    public abstract List getOutputElements();

    public abstract void open() throws BrabeLiaComponentException;

    public abstract TupleBatch nextBatch() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException;

    public abstract void close() throws BrabeLiaComponentException;

    public abstract void reset();

    /** @return the plan description: "type" and the properties of its parts */
    public abstract Map getDescriptionProperties();

    public abstract Object clone();
}

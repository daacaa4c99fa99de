/*
 * Presents a tree of processing nodes as a plan: each plan call is passed on to the root node, and
 * the root's batches become the plan's. The node tree receives the context, buffer manager and
 * data manager only when open() runs, so initialize() must be called before open().
 */
package com.brabelia.query.processor;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.query.dependent.ProcessingNode;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.util.VariableContext;

import java.util.List;
import java.util.Map;

/**
 * The plan of a query, insert, update or delete: a tree of processing nodes whose root gives the
 * rows.
 */
public class RelationalPlan extends ProcessorPlan {

    private ProcessingNode root;
    private List outputElements;

    public RelationalPlan(ProcessingNode root) {
        this.root = root;
    }

    public ProcessingNode getRootNode() {
        return root;
    }

    public void setOutputElements(List outputElements) {
        this.outputElements = outputElements;
    }

    public List getOutputElements() {
        // Falls back to the root node's elements as long as no explicit list has been set.
        return outputElements != null ? outputElements : root.getElements();
    }

    public void setVariableContext(VariableContext variables) {
        root.setVariableContext(variables);
    }

    public void initialize(CommandContext context, ProcessorDataManager dataMgr, BufferManager bufferMgr) {
        super.initialize(context, dataMgr, bufferMgr);
    }

    public void open() throws BrabeLiaComponentException {
        // Passes on the values stored by initialize(); if it was never called, these are null.
        root.initialize(getContext(), getBufferManager(), getDataManager());
        root.open();
    }

    public TupleBatch nextBatch() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        return root.nextBatch();
    }

    public void close() throws BrabeLiaComponentException {
        root.close();
    }

    public void reset() {
        root.reset();
    }

    public Map getDescriptionProperties() {
        return root.getProperties();
    }

    public String toString() {
        return String.valueOf(getDescriptionProperties());
    }

    /**
     * Only the node tree is copied. The clone shares this plan's output list and the very same
     * subquery-plan map, so a plan added to either one is seen by both. Context and managers are
     * not carried over.
     */
    public Object clone() {
        RelationalPlan plan = new RelationalPlan((ProcessingNode)root.clone());
        plan.outputElements = outputElements;
        plan.subqueryPlans = subqueryPlans;
        return plan;
    }
}

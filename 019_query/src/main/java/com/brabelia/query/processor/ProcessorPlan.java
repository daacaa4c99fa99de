package com.brabelia.query.processor;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.query.util.CommandContext;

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

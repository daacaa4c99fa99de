package com.brabelia.query.join;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.query.dependent.ProcessingNode;

/**
 * A processing node made with its batch size, that produces its batches by overriding
 * nextBatch().
 */
public abstract class ProcessNode extends ProcessingNode {

    /**
     * Tells whether a command of a batch must be sent to its source.
     */
    protected CommandEvaluator evaluator = new CommandEvaluator();

    protected ProcessNode(int batchSize) {
        super(0);
        setBatchSize(batchSize);
    }

    public abstract TupleBatch nextBatch() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException;

    protected TupleBatch processBatch() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        return nextBatch();
    }
}

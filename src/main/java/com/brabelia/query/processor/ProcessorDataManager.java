package com.brabelia.query.processor;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.common.buffer.TupleSource;

/**
 * Runs the commands that the processor sends to the sources. The server supplies it.
 */
public interface ProcessorDataManager {

    /**
     * Sends a command to a model's source.
     * @param processorID the processor the request belongs to
     * @param command a Command, or a CompoundCriteria holding the commands of one batch
     * @param modelName the physical model whose source runs it
     * @param nodeID the id of the sending node
     * @return the rows: those of a query, or one row holding the update count per update command
     */
    TupleSource registerRequest(Object processorID, Object command, String modelName, int nodeID) throws BrabeLiaComponentException;
}

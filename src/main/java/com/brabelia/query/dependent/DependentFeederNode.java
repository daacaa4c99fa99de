package com.brabelia.query.dependent;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.common.buffer.TupleSourceID;
import com.brabelia.common.buffer.TupleSourceNotFoundException;
import com.brabelia.query.util.TypeNameUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plan Node only applies to Dependent Join process.  The goal of this node is to copy
 * the child's batches into a tuple source and hand the finished tuple source to the cache.
 */
public class DependentFeederNode extends ProcessingNode {

    /**
     * Receives the completed tuple source once the child has sent its last batch.
     */
    private ResultCache cache;
    private TupleSourceID tupleSourceId;

    /**
     * Constructor for DependentFeederNode.
     * @param nodeID
     */
    public DependentFeederNode(int nodeID) {
        super(nodeID);
    }
    
    public void setCache(ResultCache cache) {
        this.cache = cache;        
    }

    public void initialize() throws BrabeLiaComponentException {
    	super.initialize();
        // Create a tupleSource
        List elements = new ArrayList(getElements());
        // The buffered tuple source has the same columns as this node's output.
        this.tupleSourceId = getBufferManager().createTupleSource(elements, TypeNameUtil.getTypeNames(elements), this.getRequestId(), 1);
    }


    /**
     * @see ProcessingNode#reset()
     */
    public void reset() {
        super.reset();
        // The tuple source goes and its id is dropped, so the next initialize creates a new one.
        if (this.cache != null) {
            this.cache.clear();
        }
        removeTupleSource();
        this.tupleSourceId = null;
    }

    public void close() throws BrabeLiaComponentException {
    	super.close();
    	removeTupleSource();
    }

    private void removeTupleSource() {
    	// Null when initialize never ran or after reset; a source already gone is ignored.
    	if (this.tupleSourceId != null) {
	        try {
	            getBufferManager().removeTupleSource(this.tupleSourceId);
	        } catch (TupleSourceNotFoundException e) {
	        }
    	}
    }

    protected TupleBatch processBatch() throws BlockedException,
                                                  BrabeLiaComponentException,
                                                  BrabeLiaProcessingException {

        // Get the next batch from the child and add it
        TupleBatch tupleBatch = fetchBatch();
        
        try {
            // Each batch is buffered and also returned unchanged, so parents still receive it.
            getBufferManager().addTupleBatch(this.tupleSourceId, tupleBatch);
        } catch(TupleSourceNotFoundException e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        } 
                
        // Only on the final batch is the status changed and the source handed to the cache, so the
        // cache never gets a partial result.
        if(tupleBatch.getTerminationFlag()) {
            try {
				getBufferManager().setStatus(this.tupleSourceId, BufferManager.STATUS_FULL);
			} catch (TupleSourceNotFoundException e) {
			}
            try {
            	TupleSource ts = getBufferManager().getTupleSource(this.tupleSourceId);
            	this.cache.store(ts);
			} catch (TupleSourceNotFoundException e) {
			}
        }
        return tupleBatch;
    }
    
    private TupleBatch fetchBatch()
		throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
		return getChildren()[0].nextBatch();
    }

    public Object clone(){
        DependentFeederNode retValue = new DependentFeederNode(getNodeId());
        super.copyBase(this, retValue);
        // The copy shares the same cache.
        retValue.setCache(this.cache);
        return retValue;
    }
    
	public Map getProperties() {
    	Map props = super.getProperties();
        props.put("type", "Dependent Feeder"); //$NON-NLS-1$ //$NON-NLS-2
    	return props;
	}

}

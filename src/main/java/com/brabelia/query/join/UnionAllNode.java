/*
 * Concatenates the output of its children by taking one batch per call from the first child that
 * is neither exhausted nor blocked, renumbering its rows to follow on from the previous batch. A
 * child is marked exhausted when its batch carries the termination flag. The combined result is
 * terminated only when that happens and no other child remains. open must run before nextBatch,
 * since it sizes the exhausted flags.
 */
package com.brabelia.query.join;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.BlockedOnMemoryException;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.query.dependent.ProcessingNode;

import java.util.Collections;
import java.util.Map;

/**
 * This node implements UNION ALL.
 */
public class UnionAllNode extends ProcessNode {

	/**
	 * One flag per child, set when that child's batch is terminated.
	 */
	private boolean[] exhausted;
	/**
	 * 1-based row number that the next output batch starts at.
	 */
	private int beginRow = 1;

	public UnionAllNode(int batchSize) {
		super(batchSize);
	}

    public void reset(){
        super.reset();
        exhausted = null;
        beginRow = 1;
    }

	/**
	 * @see com.brabelia.query.join.ProcessNode#open()
	 */
	public void open() throws BrabeLiaComponentException {
		this.exhausted = new boolean[getChildren().length];
		super.open();
	}

    /**
     * @see com.brabelia.query.join.ProcessNode#nextBatch()
     */
    public TupleBatch nextBatch() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
    	ProcessingNode[] children = getChildren();
		int remaining = 0;
    	TupleBatch batch = null;
    	for (int i = 0; i < children.length; i++) {
			// Null children are skipped like exhausted ones.
			if (children[i] == null || exhausted[i]) {
				continue;
			}
			remaining++;
			// After a batch is taken, the loop only checks whether another child remains: with
			// three children and child 0 finishing, remaining ends at 1 and the result is not
			// terminated.
			if (batch != null) {
				break;
			}
			try {
    			batch = children[i].nextBatch();
    			if (batch.getTerminationFlag()) {
    				exhausted[i] = true;
    				remaining--;
    			} 
    		} catch (BlockedOnMemoryException e) {
    			throw e;
    		} catch (BlockedException e) {
    			continue;
    		}
    	}
    	TupleBatch result;
    	if (batch != null) {
			result = new TupleBatch(this.beginRow, batch.getAllTuples());
        	result.setTerminationFlag(batch.getTerminationFlag() && remaining == 0);
			this.beginRow+= result.getRowCount();
    	} else if (remaining > 0) {
    		throw BlockedException.INSTANCE;
    	} else {
			// With no child left, an empty terminated batch is returned.
			result = new TupleBatch(this.beginRow, Collections.EMPTY_LIST);
			result.setTerminationFlag(true);
    	}
    	return result;
    }

    /** 
     * @see com.brabelia.query.join.ProcessNode#clone()
     */
    public Object clone(){
        UnionAllNode clonedNode = new UnionAllNode(super.getBatchSize());
        super.copyState(this, clonedNode);
        return clonedNode;
    }

	/** 
	 * @see com.brabelia.query.join.ProcessNode#getProperties()
	 */
	public Map getProperties() {
		Map props = super.getProperties();
		props.put("type", "Union All"); //$NON-NLS-1$ //$NON-NLS-2$
		return props;
	}

}

/*
 * Merges two inputs by sort key, collecting consecutive left rows with equal keys in a join
 * strategy and replaying that group for each right row with the same key. next() is a state
 * machine: STATE_INIT, used only with useSort, reads the left side into a shared tuple source and
 * hands it to the right access node. STATE_ADVANCE loads the next left group or right row and
 * compares their keys, and STATE_EMIT returns one combined row per call from the strategy. The
 * flags leftAdvanceNeeded and rightAdvanceNeeded, set while emitting, tell the next STATE_ADVANCE
 * which side to move. For streaming join types, left rows that never matched come back padded with
 * nullRow.
 */
package com.brabelia.query.join;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.query.dependent.ProcessingNode;
import com.brabelia.query.processor.PlanNode;
import com.brabelia.query.sql.lang.JoinType;
import com.brabelia.query.util.ProcessingContext;
import com.brabelia.query.util.TypeNameUtil;

import java.rmi.RemoteException;
import java.util.List;

/**
 * This node implements a merging join.
 */
public class MergeJoinNode extends AbstractJoinNode {

	private JoinStrategy joinStrategy;
	//saved state	
	private boolean leftLoaded = false;
	/**
	 * Starts true so the first STATE_ADVANCE loads a left group.
	 */
	private boolean leftAdvanceNeeded = true;
	/**
	 * Lookahead row read past the current left group, with its sort key in pendingKey.
	 */
	private List pendingRow;
	private List pendingKey;
	/**
	 * True when the lookahead row has the same key as the current left row.
	 */
	private boolean groupMatches = false;
	private boolean firstInGroup = true;
	/**
	 * True once the current left group has matched a right row; cleared when a new left group is
	 * closed.
	 */
	private boolean outerMatched = false;
	private boolean rightAdvanceNeeded = true;
	
	private static final short STATE_INIT = 2;
	private static final short STATE_ADVANCE = 3;
	private static final short STATE_EMIT = 4;

	public short getStatus() {
		return super.getStatus();
	}
	
	public void setBatchSize(int size) {
		// Only a BufferedSortNode strategy takes a batch size; with SortNode the call does
		// nothing.
		if (joinStrategy instanceof BufferedSortNode) {
			((BufferedSortNode)joinStrategy).setBatchSize(size);
		}
	}
	
	public void initialize(PlanNode planNode,
			ProcessingContext context, BufferManager bufferMgr, JoinType type, boolean useSort)
			throws BrabeLiaComponentException {
		super.initialize(planNode, context, bufferMgr, type, useSort);
        // With useSort, the left side is written to a new tuple source that the right side later
        // reads, and processing starts at STATE_INIT; otherwise the rows are buffered by
        // BufferedSortNode and processing starts at STATE_ADVANCE.
        if (this.useSort) {
        	try {
        		List leftColumns = this.leftSide.columns;
        		this.leftSide.tupleSource = tupleSourceService.createTupleSource(leftColumns, TypeNameUtil.getTypeNames(leftColumns), connection.getConnectionID(), 1);
    		} catch (RemoteException err) {
    			throw new BrabeLiaComponentException(err, err.getMessage());
    		}
    		this.joinStrategy = new SortNode(leftSide);
    		state = STATE_INIT;
        } else {
        	this.joinStrategy = new BufferedSortNode(this.leftSide.columns, bufferMgr, context);
        	state = STATE_ADVANCE;
        }
	}

    public void reset(){
        super.reset();
 		leftLoaded = false;
 		leftAdvanceNeeded = true;
 		pendingRow = null;
 		pendingKey = null;
 		groupMatches = false;
 		firstInGroup = true;
 		outerMatched = false;
 		rightAdvanceNeeded = true;
 		if (this.joinStrategy != null) { 
 			this.joinStrategy.reset();
 		}
 		// Reset resumes at STATE_ADVANCE even when useSort was set, not at STATE_INIT.
 		state = STATE_ADVANCE;
    }

	/** 
	 * @see com.brabelia.query.join.AbstractJoinNode#next()
	 */
	public List next() throws BrabeLiaComponentException, BrabeLiaProcessingException {
		
		if (state == STATE_INIT) {
			this.fetchChildRows(this.leftSide); //pulls and stores the tuple source from the proper child
			// The hand-off happens once, after the left side is exhausted; findAccessNode follows
			// first children down to the access node.
			if (!this.built && this.leftSide.status == JoinSide.EXHAUSTED) {
				//transfer the common tuplesource to the correct side
				((AccessNode)findAccessNode(this.rightSide.plan)).setSharedTupleSource(leftSide.tupleSource);
				rightSide.plan.open();
				this.built = true;
				release(this.leftSide);
				state = STATE_ADVANCE;
			}
		}
		
		if (state == STATE_ADVANCE) {
				
			prepareGroups();
			
			if (isFinished()) {
				this.state = 0;
				return null;
			}
			
			if (rightSide.sortKey == null) {
 				// With no right key, the left group moves on if it matched or the type is not
 				// streaming; otherwise it is emitted with nulls.
 				if (this.outerMatched || !this.joinType.isStreaming()) {
 					this.leftAdvanceNeeded = true;
 				} else {
 					this.state = STATE_EMIT;
 				}
 			} else {
	 			// compareKeys gives the sign of right against left: left [5] and right [3] give a
	 			// negative result, so the right side advances; left [3] and right [5] give a
	 			// positive one, so the left group advances or, if streaming and unmatched, is
	 			// emitted padded.
	 			int compare = compareKeys(leftSide.sortKey, rightSide.sortKey);
		
				if (compare == 0) {
					this.state = STATE_EMIT;
					this.outerMatched = true;
				} else if (compare < 0) {
					this.rightAdvanceNeeded = true;
				} else if (this.outerMatched || !this.joinType.isStreaming()) {
 					this.leftAdvanceNeeded = true;
 				} else {
 					this.state = STATE_EMIT;
 				}
 			}			
		}
		if (this.state == STATE_EMIT) {
			List row = null;
 			// Once the strategy is exhausted the current left row itself is used and the state
 			// returns to STATE_ADVANCE, though the row is still returned below.
 			if (!this.joinStrategy.isExhausted()) {
				row = this.nextRow();
 			} else {
 				row = leftSide.currentRow;
 				if (this.outerMatched) {
 					//if we've matched, we need to move on to the next right row
 					this.rightAdvanceNeeded = true;
 				} else if (this.joinType.isStreaming()) {
 					//we've done all that we can do with this row since it was never joined
 					this.leftAdvanceNeeded = true;
 				}
 				this.state = STATE_ADVANCE;
 			}
			// Null from the strategy means the group has been fully replayed for this right row;
			// restart rewinds it so a following right row with the same key can reuse it.
			if (row == null) {
 				joinStrategy.restart();
 				if (this.outerMatched) {
 					//if we've matched, we need to move on to the next right row
 					this.rightAdvanceNeeded = true;
 				} else if (this.joinType.isStreaming()) {
 					//completed our search for this left side row
 					this.leftAdvanceNeeded = true;
 				}
 				this.state = STATE_ADVANCE;
 			} else { 
		 		// Unmatched rows are returned only for streaming types; otherwise this call
		 		// returns null.
		 		if (this.outerMatched) {	 		
		 			return combine(row, rightSide.currentRow);
		 		} else if (this.joinType.isStreaming()) {
		 			return combine(row, nullRow);
		 		}
 			}
		}
		
		return null;

	}

	/** 
	 * @see com.brabelia.query.join.AbstractJoinNode#clone()
	 */
	public Object clone(){
        
        return new MergeJoinNode();
	}
	
	void loadLeftGroup() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
		
        List[] rowAndKey = null;

		// The first call reads the first left row; later calls advance the strategy to the next
		// group and take the lookahead row as current, while an exhausted right side keeps the
		// current row.
		if (!this.leftLoaded) {
			rowAndKey = readRow(this.leftSide);
			leftSide.currentRow = rowAndKey[0];
			leftSide.sortKey = rowAndKey[1];
			leftLoaded = true;
		} else if (!this.rightExhausted){
			if (!joinStrategy.isExhausted()) {
				joinStrategy.advance();
				firstInGroup = true;
			}
			leftSide.currentRow = pendingRow;
			leftSide.sortKey = pendingKey;
		}
		// Reads ahead until the key changes, leaving the first row with the new key in pendingRow
		// and pendingKey for the next group: for keys 1, 1, 2 both rows with key 1 are fed and the
		// row with key 2 is pending.
		while (true) {
			rowAndKey = readRow(this.leftSide);
			this.pendingRow = rowAndKey[0];
			this.pendingKey = rowAndKey[1];
			
			// A null key on either row ends the group.
			if (leftSide.sortKey == null || pendingKey == null) {
				groupMatches = false;
			} else  {
				groupMatches = compareKeys(this.leftSide.sortKey, pendingKey) == 0;
			}
			
			if (!groupMatches) {
				this.joinStrategy.finishGroup();
				this.outerMatched = false;
				return;
			}
			if (firstInGroup) {
				feedLeft(leftSide.currentRow);
				firstInGroup = false;
			}
			leftSide.currentRow = this.pendingRow;
			leftSide.sortKey = pendingKey;
			feedLeft(leftSide.currentRow);
		}
	}
	
	void loadRightGroup() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
		
		List[] rowAndKey = readRow(this.rightSide);
		this.rightSide.currentRow = rowAndKey[0];
		this.rightSide.sortKey = rowAndKey[1];
	}
	
	private void prepareGroups() throws BrabeLiaComponentException, BrabeLiaProcessingException {
		if (this.leftAdvanceNeeded) {
			loadLeftGroup();
			leftAdvanceNeeded = false;
		}
		if (this.rightAdvanceNeeded) {
			loadRightGroup();
			this.rightAdvanceNeeded = false;
		}
	}
	
	int compareKeys(List lhs, List rhs) {
		int lSize = lhs.size();
		for(int i=0; i<lSize; i++) {
			Object lO = lhs.get(i);
			Object rO = rhs.get(i);
	
			// A null right value is checked first, so when both values are null the result is -1.
			if(rO == null) {
				return -1;
			}
			if(lO == null){
				return 1;
			}
			
			int diff = 0;
	        // Values that are not both Comparable are compared by their string forms.
	        if(lO instanceof Comparable && rO instanceof Comparable) {
		    	diff = ((Comparable)rO).compareTo(lO);
	        }else{
		    	diff = rO.toString().compareTo(lO.toString());
	        }
			if(diff != 0) {
				return diff;
			}
		}

		
		return 0;
	}

	private boolean isFinished(){

 		if (this.leftSide.currentRow == null) {
			// There are no more left rows to process
			return true;
		}
		// For left outer joins an exhausted right side does not end the join, so remaining left
		// rows can still be returned.
		if (rightSide.currentRow == null && joinStrategy.isExhausted() && !this.joinType.equals(JoinType.JOIN_LEFT_OUTER)) {
			// There are no more right rows to process
			return true;
		}
		
		return false;
	}

	void feedLeft(List vals)
	throws BrabeLiaComponentException {
		this.joinStrategy.addRow(vals);
	}


	private List nextRow() 
	throws BrabeLiaComponentException {
			
		return this.joinStrategy.next();
	}
	
	/* 
	 * @see com.brabelia.query.join.AbstractJoinNode#toString()
	 */
	public String toString() {
		return "MERGE JOIN"; //$NON-NLS-1$
	}
	
	/**
	 * Follows first children down until an AccessNode is found or a null child is reached.
	 */
	private ProcessingNode findAccessNode(ProcessingNode node) {
		if (node == null) {
			return null;
		}
		if (node instanceof AccessNode) {
			return node;
		}
		return findAccessNode(node.getChildren()[0]);
	}

}

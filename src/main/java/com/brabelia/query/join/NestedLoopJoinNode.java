/*
 * Joins two inputs by buffering both sides in tuple sources and then, for each left row, scanning
 * every right row, evaluating the criteria against the combined row and returning it when the
 * criteria hold. next() returns at most one row per call; null also marks a non-matching pair or a
 * bookkeeping step, and state 0 marks the end. Streaming join types return an unmatched left row
 * padded with nullRow once its scan finishes. Full outer joins make a second pass with the sides
 * swapped, returning only the rows of the old right side that matched nothing, with nulls on the
 * left.
 */
package com.brabelia.query.join;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.api.exception.query.CriteriaEvaluationException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.query.eval.CriteriaEvaluator;
import com.brabelia.query.processor.PlanNode;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.JoinType;
import com.brabelia.query.util.ProcessingContext;
import com.brabelia.query.util.TypeNameUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This node implements a basic nested loop join.
 */
public class NestedLoopJoinNode extends AbstractJoinNode {
	
	private static final short STATE_READING = 2;
	private static final short STATE_DONE = 3;
	private static final short STATE_SWAPPED = 4;

	private boolean matchFound = false;
	private boolean pendingFlush = false;
	private Criteria criteria;
	/**
	 * Maps the combined row's columns, left then right, to positions for criteria evaluation;
	 * rebuilt after a swap.
	 */
	private Map joinIndex;
	
	/**
	 * Current outer row and its key as read by readRow; null means the next outer row must be
	 * read.
	 */
	private List[] currentOuter = null;
	
	/** 
	 * @see com.brabelia.query.join.AbstractJoinNode#initialize(PlanNode, ProcessingContext, BufferManager, JoinType, boolean)
	 */
	public void initialize(PlanNode planNode,
			ProcessingContext context, BufferManager bufferMgr, JoinType type, boolean useSort)
			throws BrabeLiaComponentException {

		super.initialize(planNode, context, bufferMgr, type, useSort);
		List leftColumns = this.leftSide.columns;
		List rightColumns = this.rightSide.columns;
		try {
			this.leftSide.tupleSource = tupleSourceService.createTupleSource(leftColumns, TypeNameUtil.getTypeNames(leftColumns), connection.getConnectionID(), 1);
			this.rightSide.tupleSource = tupleSourceService.createTupleSource(rightColumns, TypeNameUtil.getTypeNames(rightColumns), connection.getConnectionID(), 1);
		} catch (RemoteException err) {
			throw new BrabeLiaComponentException(err, err.getMessage());
		}
		List allcolumns = new ArrayList(leftColumns);
		allcolumns.addAll(rightColumns);
		this.joinIndex = createMapping(allcolumns);
		state = STATE_READING;
	}
	
	public void setCriteria(Criteria crit) {
		this.criteria = crit;
	}
	
	/**
	 * @see com.brabelia.query.join.AbstractJoinNode#next()
	 */
	public List next() throws BrabeLiaComponentException, BrabeLiaProcessingException { 
	    
		//read the left side until it's exhausted
		if (state == STATE_READING) {
			fetchChildRows(leftSide);
			// EXHAUSTED marks a side with no more rows; with sorting, the right access node gets
			// the left tuple source only after the left side is fully read.
			if (useSort && !this.built && this.leftSide.status == JoinSide.EXHAUSTED) {
				//transfer the common tuplesource to the correct side
				((AccessNode)this.rightSide.plan).setSharedTupleSource(leftSide.tupleSource);
				this.rightSide.plan.open();
				this.built = true;
			}
			
			// The right side is read when there is no sort, or once the left side has been handed
			// over.
			if (!useSort || (this.built && this.leftSide.status == JoinSide.EXHAUSTED) || !useSort ) {
				fetchChildRows(this.rightSide);
			}
				
			// Reading spans as many calls as needed; when both sides are exhausted, pendingFlush
			// releases them once before scanning.
			if (this.leftSide.status == JoinSide.EXHAUSTED && this.rightSide.status == JoinSide.EXHAUSTED) {
				state = STATE_DONE;
				pendingFlush = true;
			}
		}

		if (state != STATE_READING) {
			
			if (pendingFlush) {
				release(this.leftSide);
				release(this.rightSide);
				pendingFlush = false;
			}
			// currentOuter holds the current outer row; null means the next outer row must be
			// read.
			if (currentOuter == null) {
				currentOuter = readRow(this.leftSide);
				if (this.leftSide.status == JoinSide.EXHAUSTED) {
					// A join that is not full outer ends when the left side runs out; a full outer
					// join ends when the swapped pass runs out.
					if (!this.joinType.equals(JoinType.JOIN_FULL_OUTER) || state == STATE_SWAPPED) {
						state = 0;
						return null;
					}
					//we've now done a full pass over a full outer join, swap and do another
					JoinSide temp = this.rightSide;
					this.rightSide = this.leftSide;
					this.leftSide = temp;
					temp = null;
					List allcolumns = new ArrayList(this.leftSide.columns);
					allcolumns.addAll(this.rightSide.columns);
					this.joinIndex = createMapping(allcolumns);
					// nullRow is resized to the new right side's width so padded rows keep the
					// full column count.
					this.nullRow = Arrays.asList(new Object[this.rightSide.columns.size()]);
					currentOuter = null;
					this.pendingFlush = true;
					this.state = STATE_SWAPPED;
					// The swap call itself returns null; the next call starts the swapped pass.
					return null;
				}
			} 
			List[] inner = readRow(this.rightSide);
			if (this.rightSide.status == JoinSide.EXHAUSTED) {
				release(this.rightSide);
				List result = null;
				// The end of the inner scan closes out the outer row: in the swapped pass an
				// old-right row that matched nothing comes back with nulls in the left columns,
				// which keeps the left-then-right column order.
				if (this.joinType.isStreaming() && !this.matchFound) {
					if (state == STATE_SWAPPED) {
						result = combine(this.nullRow, currentOuter[0]);
					} else {
						result = combine(currentOuter[0], this.nullRow);
					}
				}
				this.matchFound = false;
				this.currentOuter = null;
				return result;
			}
			// Cross joins return every pair without evaluating criteria.
			if (this.joinType.equals(JoinType.JOIN_CROSS)) {
				return combine(currentOuter[0], inner[0]);
			}
            return joinRows(this.currentOuter, inner);
 		}
		
		return null;
	}

    private List joinRows(List[] outer, List[] inner) throws BrabeLiaComponentException {
 		List row = outer[0];
		List newRow = inner[0];
		List combinedRow = combine(row, newRow);
		
		boolean match = false;
		try {
          // A null criteria counts every pair as a match.
          if (criteria == null || CriteriaEvaluator.evaluate(criteria, this.joinIndex, combinedRow, this.evaluationContext, this.connection)) {
 				this.matchFound = true;
 				match = true;
		  }
		} catch (CriteriaEvaluationException err) {
			throw new BrabeLiaComponentException(err, err.getMessage());
		}
		// matches were already returned before the sides were swapped
		if (match && this.state != STATE_SWAPPED) {
		   return combine(row, newRow);
		}
		return null;
    }

	/** 
	 * @see com.brabelia.query.join.AbstractJoinNode#clone()
	 */
	public Object clone(){
        
        return new NestedLoopJoinNode();
	}

    public void reset(){
        super.reset();
 		this.matchFound = false;
 		this.pendingFlush = false;
 		this.currentOuter = null;
 		this.state = STATE_READING;
    }

    /** 
     * @see com.brabelia.query.join.AbstractJoinNode#toString()
     */
    public String toString() {
    	return "NESTED LOOP JOIN"; //$NON-NLS-1$
    }
}

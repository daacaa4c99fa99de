/*
 * Joins two inputs by reading every left row into an in-memory map from key to a bucket of rows,
 * then probing the map with each right row and returning one combined row per left match. next()
 * moves through a build phase, a probe phase and, for streaming join types, an outer phase that
 * returns the unmatched left rows padded with nullRow; state 0 marks the end. Each call returns at
 * most one row, and null also comes back when a right row has no further match. Bucket matched
 * flags, set during probing, decide which left rows the outer phase returns.
 */
package com.brabelia.query.join;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.query.processor.PlanNode;
import com.brabelia.query.sql.lang.JoinType;
import com.brabelia.query.util.ProcessingContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Per the name, this node implements a basic hash join that buffers the hash table in memory.
 */
public class HashJoinNode extends AbstractJoinNode {

	private int initialCapacity = 1024;

	//saved state
	private Map hashTable;
	/**
	 * Left rows still to pair with the current right row; null when none are pending.
	 */
	protected Iterator currentMatches;
	/**
	 * In the outer phase entryIterator walks the buckets and bucketIterator the rows of the
	 * unmatched bucket being emitted.
	 */
	private Iterator entryIterator;
	private Iterator bucketIterator;
	
	private static final short STATE_BUILD = 2;
	private static final short STATE_PROBE = 3;
	private static final short STATE_OUTER = 4;
	
	public void initialize(PlanNode planNode, ProcessingContext context,
			BufferManager manager, JoinType type, boolean useSort)
			throws BrabeLiaComponentException {
		super.initialize(planNode, context, manager, type, useSort);
		this.hashTable = new HashMap(this.initialCapacity);
		this.state = STATE_BUILD;
	}
	
	/** 
	 * @see com.brabelia.query.join.AbstractJoinNode#next()
	 */
	public List next() throws BrabeLiaComponentException, BrabeLiaProcessingException {
		if (state == STATE_BUILD) {
			List[] rowAndKey = null;
			while (true) {
				// Build reads until the left side reports EXHAUSTED; the row read at that point is
				// not added.
				rowAndKey = readRow(leftSide);
				if (leftSide.status == JoinSide.EXHAUSTED) {
					state = STATE_PROBE;
					break;
				}
				List row = rowAndKey[0];
 				addToHash(rowAndKey[1], row);
			}
		}
		if (state == STATE_PROBE) {
			// With useSort, the right access node gets the number of distinct keys and a buffer
			// over the table, once, before it is opened.
			if (useSort && !built) {
				((AccessNode)rightSide.plan).setHashTable(hashTable.keySet().size(), new HashTableBuffer(hashTable, leftSide.tupleBuffer));
				rightSide.plan.open();
				built = true;
			}
			// Finishes pairing the previous right row with its remaining left matches before
			// another right row is read.
			if (this.currentMatches != null) {
 				List result = nextMatch(rightSide.currentRow, rightSide.sortKey);
				if (result != null) {
					return result;
				}
			}
			List[] rowAndKey = readRow(rightSide);
			if (rightSide.status != JoinSide.EXHAUSTED) {
				rightSide.currentRow = rowAndKey[0];
				rightSide.sortKey = rowAndKey[1];
 				// A right row with no match returns null here; the next call reads the following
 				// right row.
 				List result = nextMatch(rightSide.currentRow, rightSide.sortKey);
				if (result != null) {
					return result;
				}
				return null;
			}
			// Only streaming join types have the outer phase; others fall through to state 0.
			if (joinType.isStreaming()) {
				state = STATE_OUTER;
				entryIterator = hashTable.entrySet().iterator();
			}
		}
		if (state == STATE_OUTER) {
			if (bucketIterator != null) {
				if (bucketIterator.hasNext()) {
 					return combine((List)bucketIterator.next(), nullRow);
				}
				bucketIterator = null;
			}
			// Each call looks at one bucket; a matched bucket returns null and the next call moves
			// on.
			if (entryIterator.hasNext()) {
				Map.Entry entry = (Map.Entry)entryIterator.next();
				HashBucket bucket = ((HashBucket)entry.getValue());
				if (!bucket.isMatched()) {
					bucketIterator = bucket.rows.iterator();
					if (bucketIterator.hasNext()) {
						return combine((List)bucketIterator.next(), nullRow);
					}
					bucketIterator = null;
				}
				return null;
			}
		}
		this.state = 0;

		return null;
	}
	
	public void reset() {
		super.reset();
 		this.hashTable = null;
 		this.entryIterator = null;
 		this.currentMatches = null;
 		this.bucketIterator = null;
 		this.state = STATE_BUILD;
	}

	/** 
	 * @see com.brabelia.query.join.AbstractJoinNode#clone()
	 */
	public Object clone(){
        // The clone is a fresh node; no state is copied.
        return new HashJoinNode();
	}
	
	private void addToHash(List key, List row) {
		HashKey hashKey = new HashKey(key);
		// Check if we're already storing values for key
		HashBucket bucket = (HashBucket)hashTable.get(hashKey);
		if(bucket == null) {
			// First time adding a value with this key
			hashTable.put(hashKey, new HashBucket(row));
		} else {
			// Previously added value for this key
			bucket.add(row);
		}
	}

	private List lookupBucket(List key) {
		HashKey hashKey = new HashKey(key);
		HashBucket bucket = (HashBucket)hashTable.get(hashKey);
		if(bucket != null) {
			// Marking on lookup means a single right-row hit keeps the whole bucket out of the
			// outer phase.
			bucket.markMatched();
			return bucket.rows;
		}
		return null;
	}

	private List nextMatch(List row, List key) throws BrabeLiaComponentException {
		if (this.currentMatches == null) {
			List tuples = lookupBucket(key);
			if (tuples == null) {
				return null;
			}
			this.currentMatches = tuples.iterator();
		}
		if (this.currentMatches.hasNext()) {
			// The combined row puts the left row first and the right row second.
			return combine((List)this.currentMatches.next(), row);
		}
		// Clearing currentMatches makes the next call read a new right row.
		this.currentMatches = null;
		return null;
	}
	

    /* 
     * @see com.brabelia.query.join.AbstractJoinNode#toString()
     */
    public String toString() {
    	return "HASH JOIN"; //$NON-NLS-1$
    }
}

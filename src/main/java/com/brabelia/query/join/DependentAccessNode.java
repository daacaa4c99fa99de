/*
 * Turns a list of commands into one output row per command, in list order. The commands the
 * evaluator supports are sent as one compound request, and one result is read back per supported
 * command from the tuple source. Unsupported commands, and every command when none is supported,
 * get a fixed one-column row holding 0. When an insert is set, the commands are built in nextBatch
 * from the child's rows, one insert per row, so registration waits until the child is fully read;
 * otherwise open registers them. The tuple source arrives later through setTupleSource, and until
 * then nextBatch throws BlockedException.
 */
package com.brabelia.query.join;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.query.execution.ExecutionPlugin;
import com.brabelia.query.sql.lang.CompoundCriteria;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.Insert;
import com.brabelia.query.sql.symbol.Constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers a request for the supported criteria and returns one row per criteria,
 * using a placeholder row for criteria that are not supported. With an insert, the criteria
 * are the inserts of the rows of its child, one command per row.
 */
public class DependentAccessNode extends ProcessNode {
	
	/**
	 * Placeholder row with one column holding 0, used for each command that is not sent.
	 */
	private static final List NULL_ROW = Arrays.asList(new Object[] {new Integer(0)});

	private List criteria;
	private String requestName;
	private TupleSource tupleSource;
	/**
	 * Positions in criteria of unsupported commands; null until registerCriteria runs, which
	 * nextBatch uses as the sign that insert-derived commands are not built yet.
	 */
	private Set nullIndexes; 
	/**
	 * Stays true while results of a registered request are expected; cleared when no command is
	 * supported.
	 */
	private boolean requestsPending = true;
	/**
	 * Passed to registerRequest and incremented after each registration.
	 */
	private int requestCounter;
	private Insert insert;

	public DependentAccessNode(int batchSize, List criteria, String requestName) {
		super(batchSize);
		this.criteria = criteria;
		this.requestName = requestName;
	}

	/** The insert whose values each row of the child gives. */
	public void setInsert(Insert insert) {
		this.insert = insert;
	}

	/** 
	 * @see com.brabelia.query.join.ProcessNode#open()
	 */
	public void open() throws BrabeLiaComponentException {
		super.open();
		if (this.insert == null) {
			registerCriteria();
		}
	}

	private void registerCriteria() throws BrabeLiaComponentException {
		this.nullIndexes = new HashSet(criteria.size(), 1);
		List supportedCriteria = new ArrayList(criteria.size());
		// Walks criteria in order so positions line up: with commands A, B, C and only B
		// unsupported, nullIndexes is {1} and the batch holds A then C.
		for (int i = 0; i < criteria.size(); i++) {
			Command command = (Command)criteria.get(i); 
			if (evaluator.isSupported(command, true)) {
				supportedCriteria.add(command);
			} else {
				this.nullIndexes.add(new Integer(i));
			}
		}
		// With no supported command nothing is registered, and nextBatch emits only placeholder
		// rows.
		if (supportedCriteria.isEmpty()) {
			this.requestsPending = false;
		} else {
			CompoundCriteria batch = new CompoundCriteria(supportedCriteria);
			getRequestHandler().registerRequest(getContext().getProcessorID(), batch, this.requestName, getBatchSize(), this.requestCounter++);
		}
	}

	/** 
	 * @see com.brabelia.query.join.ProcessNode#nextBatch()
	 */
	public TupleBatch nextBatch() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
		if (this.insert != null && this.nullIndexes == null) {
			TupleBatch rows;
			do {
				rows = getChildren()[0].nextBatch();
				// Row numbers in a batch run from getBeginRow to getEndRow inclusive.
				for (int i = rows.getBeginRow(); i <= rows.getEndRow(); i++) {
					List values = new ArrayList();
					for (Iterator v = rows.getTuple(i).iterator(); v.hasNext();) {
						values.add(new Constant(v.next()));
					}
					// Each new insert reuses the template's group and variables, with the row's
					// values wrapped as Constants in column order.
					this.criteria.add(new Insert(this.insert.getGroup(), this.insert.getVariables(), values));
				}
			} while (!rows.getTerminationFlag());
			// Registration happens only after the child's termination flag is seen, so every row's
			// insert goes into one request.
			registerCriteria();
		}

		// Output always has exactly one row per command, supported or not.
		int sizeOfCriteria = this.criteria.size();
		if (this.requestsPending) {
			if (tupleSource == null) {
				// Results come only through setTupleSource; without a source the caller has to try
				// again later.
				throw BlockedException.INSTANCE;
			}
			this.tupleSource.openSource();
			// Results exist only for supported commands, in registration order, so a result is
			// taken only at positions not in nullIndexes: with nullIndexes {1} and three commands,
			// the rows are result, placeholder, result.
			for(int index = 0; index < sizeOfCriteria; index++) {
		        if (this.nullIndexes.contains(new Integer(index))) {
		            addRow(NULL_ROW);
		        } else {
					List data = this.tupleSource.nextTuple();
					// Fewer results than supported commands is an error.
					if (data == null) {
						throw new BrabeLiaComponentException(ExecutionPlugin.Util.getString("BatchedUpdateNode.unexpected_end_of_batch")); //$NON-NLS-1$
					}
					// Only the first column of each result is kept.
					addRow(Arrays.asList(data.get(0)));
		        }
			}
		} else {
			for(int index = 0; index < sizeOfCriteria; index++) {
			    addRow(NULL_ROW);
			}
		} 
		finishBatch();
		return this.takeBatch();
	}

	/** 
	 * @see com.brabelia.query.join.ProcessNode#close()
	 */
	public void close() throws BrabeLiaComponentException {
		super.close();
		if (this.tupleSource != null) {
			this.tupleSource.closeSource();
		}
	}

	public void reset(){
		super.reset();
		// Clearing nullIndexes and the source sends the next run back through registration; in
		// insert mode criteria starts empty so the commands are rebuilt from fresh child rows.
		this.tupleSource = null;
		this.nullIndexes = null;
		this.requestsPending = true;
		if (this.insert != null) {
			this.criteria = new ArrayList();
		}
	}

	/** 
	 * @see com.brabelia.query.join.ProcessNode#clone()
	 */
	public Object clone(){
		List critCopies = new ArrayList(this.criteria.size());
		for (int i = 0; i < this.criteria.size(); i++) {
			// Each command is cloned, the insert template is shared, and the counter carries over
			// so the clone's registrations continue the numbering.
			critCopies.add(((Command)this.criteria.get(i)).clone());
		}
        DependentAccessNode clonedNode = new DependentAccessNode(getBatchSize(), critCopies, this.requestName);
        clonedNode.requestCounter = this.requestCounter;
        clonedNode.insert = this.insert;
        copyBase(this, clonedNode);
        return clonedNode;
	}

	public Map getProperties() {
		Map props = super.getProperties();
		props.put("type", "Batched Update"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("modelName", this.requestName); //$NON-NLS-1$
		return props;
	}
	
	/**
	 * The sort type is not used.
	 */
	protected void setTupleSource(TupleSource tupleSrc, int sortType) {
		this.tupleSource = tupleSrc;
	}

}

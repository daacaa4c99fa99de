package com.brabelia.query.dependent;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.api.exception.query.CriteriaEvaluationException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.query.eval.CriteriaEvaluator;
import com.brabelia.query.sql.lang.Criteria;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plan execution node "SELECT" which applies criteria to input rows and passes
 * along ones that meet the criteria.
 */
public class SelectNode extends ProcessingNode {
    
    // Criteria defining this node
    private Criteria criteria;
    
    // Map of symbols -> index used for faster evaluation
    private Map criteriaMap;
    
    // State saved when processing blocks
    private boolean criteriaBlocked = false;
    /**
     * Which step blocked decides whether the saved row is preprocessed again on resume.
     */
    private boolean valueBlocked = false;
    private TupleBatch savedBatch = null;
    /**
     * Absolute row number within savedBatch, in the getBeginRow..getEndRow range, of the row to
     * retry.
     */
    private int savedRow = 0;
    
    /**
	 * Constructor for SelectNode.
	 */
	public SelectNode(int nodeID) {
		super(nodeID);
	}
    
    public void reset() { 
        super.reset();
        criteriaBlocked = false;
        valueBlocked = false;
        savedBatch = null;
        savedRow = 0;
    }
    
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }
    
    public Criteria getCriteria() {
        return this.criteria;
    }
    
    public void initialize() throws BrabeLiaComponentException { 
    	super.initialize();
        // Initialize processor object
        if(criteriaMap == null) {
            // Built once from the child's elements and kept across reset.
            List elementSymbols = getChildren()[0].getElements();
            criteriaMap = buildValueMap(elementSymbols);
        }
    }
    
    /**
     * Process a single source tuple, filtering and adding for output
     * if it passes criteria.
     */
    public TupleBatch processBatch() throws BlockedException, 
                                                BrabeLiaComponentException, 
                                                BrabeLiaProcessingException {
        
        // Get next batch from child node
        TupleBatch batch = this.savedBatch;
        
        // While resuming, the saved batch is finished before the child is asked for another.
        if (!criteriaBlocked && !valueBlocked) {
        	batch = getChildren()[0].nextBatch();
        }
        
        if(batch.getRowCount() == 0) {
            // Done with processing
            return batch;
        }

        // After a criteria block, the saved row has already gone through preProcessTuple, so
        // preprocessing is off for this call.
        boolean evaluatePreProcessing = !criteriaBlocked;
        
        int rowStartIndex;
        // Rows before savedRow were already filtered and added, so the loop restarts at the
        // blocked row.
        if (criteriaBlocked || valueBlocked) {
        	criteriaBlocked = false;
        	valueBlocked = false;
        	batch = savedBatch;
        	savedBatch = null;
        	rowStartIndex = savedRow;
        	savedRow = 0;
        } else {
        	rowStartIndex = batch.getBeginRow();
        }
        
        // Process each row
        for(int i=rowStartIndex; i<=batch.getEndRow(); i++) {
            List tuple = batch.getTuple(i);

            if (evaluatePreProcessing || i != rowStartIndex) {
                try {
                    preProcessTuple(criteriaMap, tuple);
                } catch (BlockedException e) {
                    // Batch and row are saved so the same row is retried when processBatch is
                    // called again.
                    this.valueBlocked = true;
                    savedBatch = batch;
                    savedRow = i;
                    throw e;
                }
            }
            
            // Determine whether to add tuple to output
            try {
            	if(CriteriaEvaluator.evaluate(this.criteria, this.criteriaMap, tuple, getVariableContext(), getContext())) {
                    addTuple(buildTuple(criteriaMap, tuple, getElements()));
            	}
			} catch (CriteriaEvaluationException e) {
				throw new BrabeLiaComponentException(e, e.getMessage());
            } catch (BlockedException e) {
                this.criteriaBlocked = true;
                savedBatch = batch;
                savedRow = i;
                throw e;
            }
        }

        if(batch.getTerminationFlag()) {
            setFinished();
        }

        return getOutputBatch();
    }
    

    /**
     * Hook called for each tuple before the criteria is evaluated; does nothing here.
     * @param index Map of elements for processing
     * @param tuple Tuple of data for current processing
     * @throws BlockedException
     * @throws BrabeLiaComponentException
     * @throws BrabeLiaProcessingException
     */
    protected void preProcessTuple(Map index, List tuple) throws BlockedException,
                                                                           BrabeLiaComponentException,
                                                                           BrabeLiaProcessingException {
    }
    

    protected void appendDetails(StringBuffer str){
        super.appendDetails(str);
        str.append(this.criteria);
    }

    /**
     * Criteria are cloned and criteriaMap is copied; saved block state is not carried over.
     */
    public Object clone(){
        SelectNode newObj = new SelectNode(getNodeId());
        copyFields(this, newObj);
        return newObj;
    }
    
    protected void copyFields(SelectNode source, SelectNode newObj){
        super.copyBase(source, newObj);
        if(this.criteria != null){
        	newObj.criteria = (Criteria) source.criteria.clone();
        }
        if(this.criteriaMap != null){
        	newObj.criteriaMap = new HashMap(source.criteriaMap);
        }
    }
    
    public Map getProperties() {
    	Map props = super.getProperties();
        props.put("type", "Select"); //$NON-NLS-1$ //$NON-NLS-2$
        props.put("criteria", this.criteria.toString()); //$NON-NLS-1$
    	return props;
    }
    
}

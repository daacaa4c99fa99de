package com.brabelia.query.dependent;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.ExpressionEvaluationException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.common.buffer.TupleSourceID;
import com.brabelia.common.buffer.TupleSourceNotFoundException;
import com.brabelia.core.id.IDGenerator;
import com.brabelia.core.id.IntegerID;
import com.brabelia.core.id.IntegerIDFactory;
import com.brabelia.core.util.Assertion;
import com.brabelia.query.eval.ExpressionEvaluator;
import com.brabelia.query.optimizer.plan.join.JoinStrategy;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.CompoundCriteria;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.OrderBy;
import com.brabelia.query.sql.lang.PredicateCriteria;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.util.ElementCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Access node that turns incoming tuples into one DependentValueSource per dependent element, and
 * may insert a DuplicateRemovalNode above itself in the plan.
 */
public class DependentAccessNode extends RelationalNode {
    
    // used to process tuples
    private IDGenerator idGenerator;
    private boolean mayBeEmpty = true;
    private Collection requiredValues;
    private JoinStrategy joinStrategy;    

    // initialized once based on query
    private List dependentCriteria;   // initialized on first query batch received
    private List sourceElements;
    private List dependentElements;
    /**
     * Unmodified command. The parent only ever gets clones, so per-run edits such as dropping the
     * ORDER BY never reach this copy.
     */
    private Command query;
    
    // initialized/reset on each query batch received
    private Map valueMap;

    private Iterator keyIterator; 
    private Iterator sourceIterator;
    private Iterator valueIterator;
    private Expression currentCriteria;
    private Expression currentSourceElement;
    private Expression currentValueElement;         
    private TupleSource tupleSource;
    private DependentValueSource currentRequest;
    private int keyIndex = -1;
    private List schema;
    /**
     * True only while a DuplicateRemovalNode inserted by this node sits in the plan; reset uses it
     * to undo the insertion.
     */
    private boolean needsRewrite = false;
    
    /**
     * Holds a tuple whose evaluation blocked, so the same row is retried, not skipped, when
     * processing resumes.
     */
    private boolean hasSavedTuple = false;
    private List savedTuple = null;
    private Criteria criteria;

    public DependentAccessNode(int nodeID) {
        super(nodeID);
    }

    public void reset() {
        super.reset();
        
        this.dependentCriteria = null;
        // Gives the parent a fresh copy of the stored command, so an ORDER BY cleared in the last
        // run is back.
        super.setQuery((Command) this.query.clone());
        
        this.schema = null;
        this.valueMap = null;
        this.keyIterator = null;
        this.sourceIterator = null;
        this.valueIterator = null;
        this.currentCriteria = null;
        this.currentSourceElement = null;
        this.currentValueElement = null;
        this.tupleSource = null;
        this.currentRequest = null;
        this.requests = null;
        this.keyIndex = -1;
        
        this.hasSavedTuple = false;
        this.savedTuple = null;
        
        // If we inserted a DuplicateRemovalNode and sorted by the
        // pushed-down dependent values, we need to remove that node
        // and replace it with the original node
        if (this.needsRewrite) {
            this.needsRewrite = false;
            removeInsertedNode();
        }
    }

    /**
     * Keeps the original and hands the parent a clone; all later changes go to the clone.
     */
    public void setQuery(Command query) { 
        this.query = query;
        super.setQuery((Command) this.query.clone());
    }
    
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }
    
    public void setMayBeEmpty(boolean mayBeEmpty) { 
        this.mayBeEmpty = mayBeEmpty;
    }
    
    boolean isMayBeEmpty() {
        return this.mayBeEmpty;
    }
    
    public void setJoinElements(List source, List dependent) {
    	this.sourceElements = source;
    	this.dependentElements = dependent;
    }
    
    public void setRequiredValues(Collection requiredValues) {
    	this.requiredValues = requiredValues;
    }
    
    public void setJoinStrategy(JoinStrategy joinStrategy) {
    	this.joinStrategy = joinStrategy;
    }
    
    protected void loadFromTupleSource(TupleSourceID sourceID) throws BlockedException, BrabeLiaComponentException {
        // Build dependent criteria if not already done
        if(dependentCriteria == null) {
            buildDependentCriteria();
        }
    
        try {
            TupleSource ts = getBufferManager().getTupleSource(sourceID);
            int rowCount = getBufferManager().getRowCount(sourceID);
            processSource(rowCount, ts);
        } catch(TupleSourceNotFoundException e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        }
    }
    
    protected void loadFromSource(int rowCount, TupleSource source) throws BrabeLiaComponentException {

        // Build dependent criteria if not already done
        if(dependentCriteria == null) {
            buildDependentCriteria();
        }

        // Process results
        processSource(rowCount, source);
    }
        
    /** 
     * Get list of criteria of the form dependentElement = dependentValueExpression.  There must 
     * be one criteria expression for each dependentElement.  If there is no match for an element, 
     * then null must be placed in that location in the list
     */
    private void buildDependentCriteria() throws BrabeLiaComponentException {
        
        // Get all conjuncts of criteria, then match them with elements
    	List conjuncts = null;
        // criteria must be a single PredicateCriteria or a CompoundCriteria; anything else fails
        // the cast.
        if (criteria instanceof PredicateCriteria) {
        	conjuncts = new ArrayList(1);
        	conjuncts.add(criteria);
        } else {
        	conjuncts = ((CompoundCriteria)criteria).getCriteria();
        }
    	
        // One entry per dependent element, in the same order, paired by position with
        // sourceElements, which needs at least as many entries.
        this.dependentCriteria = new ArrayList(this.dependentElements.size());        
        Iterator depIter = this.dependentElements.iterator();
        Iterator sourceIter = this.sourceElements.iterator();
        while(depIter.hasNext()) {
            Expression depExpr = (Expression) depIter.next();
            Expression sourceExpr = (Expression) sourceIter.next();
            
            Collection sourceElems = ElementCollector.getElements(sourceExpr, true);
            
            Expression valueExpr = null;
            Iterator critDepIter = conjuncts.iterator();
            while(critDepIter.hasNext()) {
                Criteria nextCrit = (Criteria)critDepIter.next();
                // Only CompareCriteria conjuncts can supply a value. A match needs one side equal to the
                // dependent element and the other side to use every element of the paired source
                // expression, checked in either orientation.
                if (!(nextCrit instanceof CompareCriteria)) {
                    continue;
                }
                CompareCriteria sc = (CompareCriteria)nextCrit;
                if (sc.getLeftExpression().equals(depExpr) && ElementCollector.getElements(sc.getRightExpression(), true).containsAll(sourceElems)){
                    valueExpr = sc.getRightExpression();
                    break;
                }
                if (sc.getRightExpression().equals(depExpr) && ElementCollector.getElements(sc.getLeftExpression(), true).containsAll(sourceElems)){
                    valueExpr = sc.getLeftExpression();
                    break;
                }
            }
            // Only a Function is kept for evaluation. A plain element or no match leaves null, and
            // the value is then read straight from a column.
            if(valueExpr instanceof Function) {
                dependentCriteria.add( valueExpr );
            } else {
                dependentCriteria.add( null ); // placeholder
            }            
        }       
    }
    
    /**
     * Loop over tuples from tuple source.  For each tuple, evaluate the dependent criteria
     * expression and add that value to an appropriate DependentValueSource.
     * @param rowCount number of rows in the source
     * @param source tuples to read the values from
     * @throws BrabeLiaComponentException 
     */
    private void processSource(int rowCount, TupleSource source) throws BrabeLiaComponentException {
        if (this.valueMap == null) {
            this.requests = new ArrayList();
        }
        if(rowCount == 0) {
            //we know that we have no data from the source
            markEmpty();
        } else {
            // Only the first call for a batch builds the map and iterators; a call resuming after
            // a BlockedException finds them set and carries on where it stopped.
            if (this.valueMap == null) {
                this.schema = source.getSchema();
                this.valueMap = buildValueMap(schema);
                // These iterators keep track of the location within the dependentCriteria,
                // dependentElements and sourceElements lists.  This loop tries to process completely all the
                // dependent values for one set before moving to another.
                this.keyIterator = this.dependentCriteria.iterator();
                // sourceIterator walks dependentElements and valueIterator walks sourceElements,
                // so currentSourceElement is a dependent element and currentValueElement its
                // paired source element.
                this.sourceIterator = this.dependentElements.iterator();
                this.valueIterator = this.sourceElements.iterator();        
            }
                      
            while(true) {
                // Check to see if we don't have a DependentValueSource and if there is another set to process
                if(this.currentRequest == null && this.keyIterator.hasNext()) {
                    this.currentCriteria = (Expression) this.keyIterator.next();
                    this.currentSourceElement = (Expression) this.sourceIterator.next();
                    this.currentValueElement = (Expression) this.valueIterator.next();
                    
                    this.currentRequest = new DependentValueSource(this.currentSourceElement, getBufferManager(), getContext(), this.joinStrategy, this.getElementMap());
                    if (this.currentValueElement instanceof ElementSymbol) {
                    	// Column found by case-insensitive name in the batch schema; this index is
                    	// used when currentCriteria is null.
                    	this.keyIndex = indexOfColumn(((ElementSymbol)this.currentValueElement).getName(), this.schema);
                    }
                    
                    this.tupleSource = source;
                    this.tupleSource.openSource();
                }
                
                // If we currently have not DependentValueSource, then there is no more processing to do
                if(this.currentRequest == null) {
                    break;
                }
                
                // Now loop through tuples and get values to put in the DependentValueSource 
                try {
                    if (rowCount > 0) {
	                    while(true) {
	                    	List tuple = this.savedTuple;
	                    	// A tuple saved by a blocked evaluation is used before reading on, so
	                    	// it is evaluated again rather than lost.
	                    	if (this.hasSavedTuple) {
	                    		this.hasSavedTuple = false;
	                    		this.savedTuple = null;
	                    	} else {
	                    		tuple = this.tupleSource.nextTuple();
	                    	}
	                    	
	                    	if (tuple == null) {
	                            this.tupleSource.closeSource();
	                            break;
	                    	}
	                    	
	                        Object value = null;
	                        if (this.currentCriteria == null) {
	                        	value = tuple.get(this.keyIndex);
	                        } else {
	                            try {
	                                value = ExpressionEvaluator.evaluate(currentCriteria, valueMap, tuple, getVariableContext(), getContext());
	                            } catch (BlockedException e) {
	                            	// The exception leaves the iterators, currentRequest and the
	                            	// source position as they are for the retry.
	                            	this.hasSavedTuple = true;
	                            	this.savedTuple = tuple;
	                            	throw e;
	                            }
	                        }
	                        
	                        //we add only non-null values
	                        if (value != null) {
	                        	Object[] values = {value};
	                        	currentRequest.addValues( Arrays.asList(values));
	                        }
	                    }
                    }
                    
                    // if a dependent set is empty then the result should be empty
                    if(currentRequest.size() == 0) {
                        markEmpty();
                    }
                } catch(ExpressionEvaluationException e) {
                    throw new BrabeLiaComponentException(e, com.brabelia.query.execution.ExecutionPlugin.Util.getString("ERR.015.006.0026"));
                }
                
                // Finished building this set of values - switch to next set
                this.requests.add(currentRequest);
                this.currentRequest = null;                        
            }
            
            if (this.requiredValues != null) {
            	applyRequiredCriteria(this.requests);
            }
            
            pruneDependentJoins(requests);
            
            if(!this.mayBeEmpty 
            	&& ((Query)getCommand()).getCriteria() == null 
            	&& this.requests.isEmpty()) {
                throw new BrabeLiaComponentException(com.brabelia.query.execution.ExecutionPlugin.Util.getString("ERR.015.006.0027")); //$NON-NLS-1$
            }
        }
        
        // Reset state
        this.schema = null;
        // Clears per-batch state so the next batch rebuilds the value map and iterators; this also
        // runs when rowCount is 0.
        this.valueMap = null;
        this.keyIterator = null;
        this.sourceIterator = null;
        this.valueIterator = null;
        this.currentCriteria = null;
        this.currentSourceElement = null;
        this.currentValueElement = null;
        this.tupleSource = null;
        this.currentRequest = null;        
    }
        
    /**
     * Entries of ids must be ElementSymbols; returns the first case-insensitive name match, or -1.
     */
    private int indexOfColumn(String column, List ids) {
    	for (int i = 0; i < ids.size(); i++) {
			if (((ElementSymbol)ids.get(i)).getName().equalsIgnoreCase(column)) {
				return i;
			}
		}
    	return -1;
    }   

    protected void appendDetails(StringBuffer buffer) {
        super.appendDetails(buffer);
        buffer.append(", "); //$NON-NLS-1$
        buffer.append(this.dependentElements);
        buffer.append(", "); //$NON-NLS-1$
        buffer.append(this.sourceElements);
    }

    /**
     * Criteria, element lists, dependentCriteria and the generator are shared with the copy; only
     * the query is cloned, and per-run state starts empty.
     */
    public Object clone(){
        DependentAccessNode retObj = new DependentAccessNode(getNodeId());
        super.copyRelationalBase(this, retObj);
        retObj.criteria = this.criteria;
        retObj.dependentCriteria = this.dependentCriteria;
        retObj.sourceElements = this.sourceElements;
        retObj.dependentElements = this.dependentElements;
        retObj.query = (Command) this.query.clone();
        retObj.idGenerator = this.idGenerator;
        retObj.mayBeEmpty = this.mayBeEmpty;
        retObj.requiredValues = this.requiredValues;
        retObj.joinStrategy = this.joinStrategy;
        return retObj;
    }
    
	public Map getProperties() {
    	Map props = super.getProperties();
        props.put("type", "Dependent Access"); //$NON-NLS-1$ //$NON-NLS-2$
        props.put("sql", getCommand().toString()); //$NON-NLS-1$
        props.put("modelName", getModelName()); //$NON-NLS-1$
    	return props;
    }
    
    /**
     * Each set's source expression must be an ElementSymbol or a Function whose first argument
     * is one. A threshold of 0 or less turns off every size check. Sets outside requiredValues
     * that are over the threshold are dropped only when some required set is over it too. Example
     * with threshold 100 and sets [required 150, other 200, other 50]: larger is 1, and the
     * 200-value set at index 1 is removed.
     */
    private void applyRequiredCriteria(List requests) throws BrabeLiaComponentException {
    	int size = 0;
    	int larger = 0;
    	ArrayList remove = new ArrayList(requests.size());
    	int i = 0;
    	for (Iterator iterator = requests.iterator(); iterator.hasNext();i++) {
    		DependentValueSource dvs = (DependentValueSource)iterator.next();
    		Expression sourceExpr = dvs.getSourceExpression();
    		ElementSymbol element = null;
    		if (sourceExpr instanceof ElementSymbol) {
    			element = (ElementSymbol)sourceExpr;
    		} else {
    			element = (ElementSymbol)((Function)sourceExpr).getArg(0);
    		}
    		if (this.requiredValues != null && this.requiredValues.contains(element.getMetadataID())) {
    			size++;
    			if (dvs.size() > this.threshold && this.threshold > 0) {
    				larger++;
    			}
    			continue;
    		}
    		if (dvs.size() > this.threshold && this.threshold > 0) {
    			remove.add(new Integer(i));
    		}    		
    	}
    	
    	// Throws when more than one required set is over the threshold, or when the count of sets
    	// whose ID is in requiredValues differs from requiredValues.size().
    	if (larger > 1 || size != this.requiredValues.size()) {
    		throw new BrabeLiaComponentException(com.brabelia.query.execution.ExecutionPlugin.Util.getString("DependentAccessNode.Cannot_apply_required_criteria", getModelName())); //$NON-NLS-1$
    	}
    	
    	if (larger == 0 || remove.isEmpty()) {
    		return;
    	}
    	
    	//must remove dependent values
    	Iterator dvsIter = requests.iterator();
    	Iterator removeIter = remove.iterator();
    	Integer value = (Integer)removeIter.next();
    	i = 0;
    	while (dvsIter.hasNext()) {
    		dvsIter.next();
    		if (i == value.intValue()) {
    			dvsIter.remove();
    			if (removeIter.hasNext()) {
    				value = (Integer)removeIter.next();
    			}
    		}
    		i++;
    	}
    }
    
    /**
     * Only the first set over the threshold is kept; later ones are dropped. Example with
     * threshold 10 and sizes [5, 20, 30]: firstLarger is 2 and the 30-value set is removed,
     * leaving [5, 20].
     */
    private void pruneDependentJoins(List requests) throws BrabeLiaComponentException { 
    	ProcessingNode node = this;
    	boolean hasDuplicateRemoval = false;
    	// Walks up to the nearest DuplicateRemovalNode or AccessNode ancestor; one of them must
    	// exist above this node.
    	while (true) {
    		node = node.getParent();
    		if (node instanceof DuplicateRemovalNode) {
    			hasDuplicateRemoval = true; 	
    			break;
    		} else if (node instanceof AccessNode) {
    			break;
    		}
    	}
    	
    	int i = 0; 	
    	// 1-based position of the first set over the threshold, 0 if none
    	int firstLarger = 0;
    	for (Iterator iterator = requests.iterator(); iterator.hasNext();) {
    		i++;
    		DependentValueSource dvs = (DependentValueSource)iterator.next();
    		//if there are multiple dependent filters, prune
    		if (dvs.size() > this.threshold && this.threshold > 0) {
    			if (firstLarger == 0) {
    				firstLarger = i;
    				continue;
    			}
    			iterator.remove();
    		}
    	}
    	// Runs for a merge join with no DuplicateRemovalNode above and the kept large set not
    	// first. The ORDER BY is then dropped, and rows are sorted and de-duplicated by the
    	// dependent elements in an inserted node.
    	if (joinStrategy.equals(JoinStrategy.MERGE) && !hasDuplicateRemoval && firstLarger != 0 && firstLarger != 1) {
			clearOrderBy();
			insertDuplicateRemoval();
    	}
    }
    
    private void clearOrderBy() {
    	Query query = (Query)getCommand();
		if (query.getOrderBy() != null) {
			query.setOrderBy(null);
		}
    }
    
    /**
     * The new node goes between the nearest AccessNode ancestor and its child on the path down to
     * this node.
     */
    private void insertDuplicateRemoval() {
        ProcessingNode accessParent = null;
        ProcessingNode node = this;
        while (true) {
            accessParent = node.getParent();
            if (accessParent instanceof AccessNode) {
                break;
            }
            node = accessParent;
        }
        
        // idGenerator must be set beforehand, and its default factory must be an IntegerIDFactory.
        DuplicateRemovalNode dup = new DuplicateRemovalNode(nextId(this.idGenerator));
        Map symbolMap = getSymbolMap();
        if ( symbolMap != null ) {
            dup.setSymbolMap(symbolMap);
        }
        List elements = getElements();
        dup.setElements(elements);
        List sortElements = this.filterDependentElements(elements);
        List orderings = new ArrayList(sortElements.size());
        for (int i = 0; i < sortElements.size(); i++) {
        	orderings.add(Boolean.valueOf(OrderBy.ASC));
        }
        dup.setSortSpec(sortElements, orderings);
        
        replaceNode((AccessNode)accessParent, dup, node);
        ((AccessNode)accessParent).setState((short) 1);
        dup.prepare(getContext(), getBufferManager(), getVariableContext());
        // Tells reset to take the inserted node out again.
        this.needsRewrite = true;
    }
    
    /**
     * If the first dependent element is among the output elements, all are used as they are.
     * Otherwise each is mapped back through the symbol map to every key whose value equals it,
     * which can yield zero or several keys per element.
     */
    private List filterDependentElements(List elements) {
        Expression elem = (Expression) this.dependentElements.iterator().next();
    	if (elements.contains(elem)) {
    		return new ArrayList(this.dependentElements);
    	}
    	List symbols = new ArrayList(this.dependentElements.size());
    	for (Iterator iter = this.dependentElements.iterator(); iter.hasNext();) {
			elem = (Expression)iter.next();
			Map symbolMap = getSymbolMap();
			for (Iterator i = symbolMap.keySet().iterator(); i.hasNext();) {
				Expression key = (Expression)i.next();
				if (((Expression)symbolMap.get(key)).equals(elem)) {
					symbols.add(key);
				}
			}
		}
        return symbols;
    }
    
    /**
     * Swaps newNode into the parent's child array in place and puts currentNode beneath it; all
     * three must be non-null.
     */
    private void replaceNode(ProcessingNode parent, ProcessingNode newNode, ProcessingNode currentNode) {
        Assertion.isNotNull(parent);
        Assertion.isNotNull(currentNode);
        Assertion.isNotNull(newNode);
        
        ProcessingNode[] parentChildren = parent.getChildren();
        for(int i=0; i<parentChildren.length; i++) {
            if (parentChildren[i].equals(currentNode)) {
                parentChildren[i] = newNode;
                newNode.setParent(parent);
                currentNode.setParent(newNode);
                newNode.addChild(currentNode);
            }
        }
    }
    
    public void setIdGenerator(IDGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }
    
    private int nextId(IDGenerator generator) {
        IntegerIDFactory factory = (IntegerIDFactory) generator.getDefaultFactory();
        IntegerID nextID = (IntegerID) factory.create();
        return nextID.getValue();
    }
    
    /**
     * Remove the DuplicateRemovalNode and set this node back in place
     */
    private void removeInsertedNode() {
        ProcessingNode node = this;
        ProcessingNode dup = null;
        ProcessingNode accessNode = null;
        // Walks up to the nearest AccessNode, remembering the last DuplicateRemovalNode passed;
        // node ends as the AccessNode's direct child.
        while (true) {
            accessNode = node.getParent();
            if (accessNode instanceof DuplicateRemovalNode) {
                dup = accessNode;
            }
            if (accessNode instanceof AccessNode) {
                break;
            }
            node = accessNode;
        }

        ProcessingNode[] parentChildren = accessNode.getChildren();
        for(int i=0; i<parentChildren.length; i++) {
            if (parentChildren[i].equals(dup)) {
                parentChildren[i] = dup.getChildren()[0];
                parentChildren[i].setParent(accessNode);
            }
        }
    }
}

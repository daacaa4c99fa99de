/*
 * Projects rows while handing value storage and per-row processing to one DependentValueStore.
 * Each lifecycle method runs the ProjectionNode step first, then forwards to the store with the
 * buffer manager, contexts or element map it needs. processRows sends every row to the store along
 * with the request id. The setters and getters read or replace the store's values, select symbols
 * and extra columns.
 */
package com.brabelia.query.dependent;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.query.processor.ProcessorPlan;
import com.brabelia.query.sql.util.CopyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 
 * Projection node whose row values are handled by a DependentValueStore.
 */
public class DependentProjectNode extends ProjectionNode {
    
	/**
	 * All value handling goes through this store; reset, initialize and close also pass through to
	 * it.
	 */
	private DependentValueStore valueStore = new DependentValueStore();

    public DependentProjectNode(int nodeID) {
        super(nodeID);
    }
    
    public void setValues(List values, List selectSymbols) { 
        valueStore.setValues(values, selectSymbols);
    }
    
    public void setExtraColumns(List extraColumns) {
    	valueStore.setExtraColumns(extraColumns);
    }
    
    public boolean isIncluded(int column) {
    	return valueStore.isIncluded(column);
    }
    
    public void loadTuples(TupleSource tupleSource, int valueSourceID) {
    	valueStore.loadTuples(tupleSource, valueSourceID);
    }
    
    public void reset() {
        super.reset();
        valueStore.reset();
    }
    
    public void initialize() throws BrabeLiaComponentException { 
    	super.initialize();
    	// Runs after super.initialize, so the store receives the element map and contexts of the
    	// already initialized node.
    	this.valueStore.initialize(this.getContext(), getElementMap(), this.getVariableContext(), getBufferManager());
    }
    
    public void close() throws BrabeLiaComponentException {
    	super.close();
    	// The store is given the same buffer manager the node used, so it can release what it
    	// created through it.
    	valueStore.close(getBufferManager());
    }
    
    protected void processRows(Map elementMap, List tuple) throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        valueStore.processRows(elementMap, tuple, getBufferManager(), getRequestId());
    }
        
    /**
     * The values' select symbols are deep-copied, and each value is cloned by position as a
     * ProcessorPlan. The extra-columns list is copied, but its entries are shared.
     */
    public Object clone() {
        DependentProjectNode retValue = new DependentProjectNode(getNodeId());
        super.copyProjectionBase(this, retValue);
        List plans = this.valueStore.getValues();
        List copies = new ArrayList(plans.size());        
        CopyUtil.deepCopy(this.valueStore.getSelectSymbols(), copies);
        List values = new ArrayList(copies.size());
        // The loop runs over the copied select symbols but reads plans by the same index, so
        // values and select symbols must have equal length, and each value must be a ProcessorPlan
        // or the cast fails.
        for (int i = 0; i < copies.size(); i++) {
        	values.add(((ProcessorPlan)plans.get(i)).clone());
		}
        retValue.setValues(values, copies);
        // When the source has no extra columns, setExtraColumns is never called and the copy's
        // store keeps its own default.
        if (this.valueStore.getExtraColumns() != null) {
        	retValue.setExtraColumns(new ArrayList(this.valueStore.getExtraColumns()));
        }
        return retValue;
    }
    
	public Map getProperties() {
    	Map props = super.getProperties();
        props.put("type", "Dependent Project"); //$NON-NLS-1$ //$NON-NLS-2
    	return props;
    }

	public List getValues() {
		return valueStore.getValues();
	}
    
}

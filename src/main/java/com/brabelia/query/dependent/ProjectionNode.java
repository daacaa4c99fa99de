package com.brabelia.query.dependent;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.query.util.VariableContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Computes the select symbols for each row of its child (for one empty row when it has no child).
 */
public class ProjectionNode extends ProcessingNode {

    private List selectSymbols = new ArrayList();
    private Map elementMap;

    public ProjectionNode(int nodeID) {
        super(nodeID);
    }

    public void setSelectSymbols(List selectSymbols) {
        this.selectSymbols = selectSymbols;
        setElements(selectSymbols);
    }

    public List getSelectSymbols() {
        return selectSymbols;
    }

    /** @return the positions of the child's elements */
    public Map getElementMap() {
        return elementMap;
    }

    public void initialize() throws BrabeLiaComponentException {
        super.initialize();
        // a scope of its own: the values that a dependent projection gets for a row are its alone
        setVariableContext(new VariableContext(getVariableContext()));
        this.elementMap = buildValueMap(getChildren().length == 0 ? Collections.EMPTY_LIST : getChildren()[0].getElements());
    }

    protected TupleBatch processBatch() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        TupleBatch batch;
        if (getChildren().length == 0) {
            batch = new TupleBatch(1, Collections.singletonList(Collections.EMPTY_LIST));
            batch.setTerminationFlag(true);
        } else {
            batch = getChildren()[0].nextBatch();
        }
        for (int i = batch.getBeginRow(); i <= batch.getEndRow(); i++) {
            List tuple = batch.getTuple(i);
            processRows(elementMap, tuple);
            addTuple(buildTuple(elementMap, tuple, selectSymbols));
        }
        if (batch.getTerminationFlag()) {
            setFinished();
        }
        return getOutputBatch();
    }

    /**
     * Hook called for each row before it is projected; does nothing here.
     */
    protected void processRows(Map elementMap, List tuple) throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
    }

    protected void copyProjectionBase(ProjectionNode from, ProjectionNode to) {
        copyBase(from, to);
        to.selectSymbols = from.selectSymbols;
    }

    public Object clone() {
        ProjectionNode clone = new ProjectionNode(getNodeId());
        copyProjectionBase(this, clone);
        return clone;
    }

    public Map getProperties() {
        Map props = super.getProperties();
        props.put("type", "Project"); //$NON-NLS-1$ //$NON-NLS-2$
        props.put("selectCols", String.valueOf(selectSymbols)); //$NON-NLS-1$
        return props;
    }
}

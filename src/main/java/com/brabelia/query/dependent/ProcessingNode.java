package com.brabelia.query.dependent;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.query.eval.ExpressionEvaluator;
import com.brabelia.query.processor.ProcessorDataManager;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.util.VariableContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a processing tree. A parent pulls batches from its children with nextBatch(); a node
 * either implements the processBatch() hook, filling its output with addTuple()/setFinished() and
 * returning getOutputBatch(), or overrides nextBatch() itself. The same calls go by a second set
 * of names (open, addRow, finishBatch, takeBatch, copyState) used by the join nodes.
 */
public abstract class ProcessingNode implements Cloneable {

    public static final int DEFAULT_BATCH_SIZE = 100;

    private int nodeID;
    private int batchSize = DEFAULT_BATCH_SIZE;
    private ProcessingNode[] children = new ProcessingNode[0];
    private ProcessingNode parent;
    private List elements = new ArrayList();

    private CommandContext context;
    private BufferManager bufferManager;
    private ProcessorDataManager dataManager;
    private VariableContext variableContext;

    // output state
    private List outputRows = new ArrayList();
    private int beginRow = 1;
    private boolean finished;

    protected ProcessingNode(int nodeID) {
        this.nodeID = nodeID;
    }

    public int getNodeId() {
        return nodeID;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public ProcessingNode[] getChildren() {
        return children;
    }

    public void addChild(ProcessingNode child) {
        ProcessingNode[] newChildren = new ProcessingNode[children.length + 1];
        System.arraycopy(children, 0, newChildren, 0, children.length);
        newChildren[children.length] = child;
        this.children = newChildren;
        child.setParent(this);
    }

    public ProcessingNode getParent() {
        return parent;
    }

    public void setParent(ProcessingNode parent) {
        this.parent = parent;
    }

    public List getElements() {
        return elements;
    }

    public void setElements(List elements) {
        this.elements = elements;
    }

    public CommandContext getContext() {
        return context;
    }

    public BufferManager getBufferManager() {
        return bufferManager;
    }

    public ProcessorDataManager getDataManager() {
        return dataManager;
    }

    public VariableContext getVariableContext() {
        return variableContext;
    }

    public void setVariableContext(VariableContext variableContext) {
        this.variableContext = variableContext;
    }

    /** @return the id under which this node's temporary results are buffered */
    public String getRequestId() {
        return context == null ? null : context.getConnectionID();
    }

    /**
     * Hands the context to this node alone.
     */
    public void prepare(CommandContext context, BufferManager bufferManager, VariableContext variableContext) {
        this.context = context;
        this.bufferManager = bufferManager;
        this.variableContext = variableContext;
    }

    /**
     * Hands the context (and this node's variables) to this node and its children, then calls
     * {@link #initialize()} on each.
     */
    public void initialize(CommandContext context, BufferManager bufferManager, ProcessorDataManager dataManager) throws BrabeLiaComponentException {
        this.context = context;
        this.bufferManager = bufferManager;
        this.dataManager = dataManager;
        if (this.variableContext == null) {
            this.variableContext = new VariableContext();
        }
        for (int i = 0; i < children.length; i++) {
            children[i].setVariableContext(this.variableContext);
            children[i].initialize(context, bufferManager, dataManager);
        }
        initialize();
    }

    /**
     * Prepares this node to run, once the context is known.
     */
    public void initialize() throws BrabeLiaComponentException {
    }

    public void open() throws BrabeLiaComponentException {
        for (int i = 0; i < children.length; i++) {
            children[i].open();
        }
    }

    public TupleBatch nextBatch() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        return processBatch();
    }

    protected abstract TupleBatch processBatch() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException;

    public void close() throws BrabeLiaComponentException {
        for (int i = 0; i < children.length; i++) {
            children[i].close();
        }
    }

    /**
     * Makes the node (and its children) ready to run again.
     */
    public void reset() {
        this.outputRows = new ArrayList();
        this.beginRow = 1;
        this.finished = false;
        for (int i = 0; i < children.length; i++) {
            children[i].reset();
        }
    }

    public void addTuple(List tuple) {
        this.outputRows.add(tuple);
    }

    public void addRow(List row) {
        addTuple(row);
    }

    public void setFinished() {
        this.finished = true;
    }

    public void finishBatch() {
        setFinished();
    }

    protected boolean isFinished() {
        return finished;
    }

    protected boolean isBatchFull() {
        return outputRows.size() >= batchSize;
    }

    /**
     * @return the rows added since the last call, with the termination flag once finished
     */
    public TupleBatch getOutputBatch() {
        TupleBatch batch = new TupleBatch(beginRow, outputRows);
        batch.setTerminationFlag(finished);
        this.beginRow += outputRows.size();
        this.outputRows = new ArrayList();
        return batch;
    }

    public TupleBatch takeBatch() {
        return getOutputBatch();
    }

    /**
     * @return a map from each element to its position in the list
     */
    public Map buildValueMap(List elements) {
        Map map = new HashMap();
        for (int i = 0; i < elements.size(); i++) {
            if (!map.containsKey(elements.get(i))) {
                map.put(elements.get(i), new Integer(i));
            }
        }
        return map;
    }

    /**
     * @return the values of the output elements for a row laid out as elementMap says
     */
    public List buildTuple(Map elementMap, List tuple, List outputElements) throws BrabeLiaComponentException, BrabeLiaProcessingException {
        List result = new ArrayList(outputElements.size());
        for (int i = 0; i < outputElements.size(); i++) {
            Object element = outputElements.get(i);
            Integer index = (Integer)elementMap.get(element);
            if (index != null) {
                result.add(tuple.get(index.intValue()));
            } else {
                result.add(ExpressionEvaluator.evaluate((Expression)element, elementMap, tuple, getVariableContext(), getContext()));
            }
        }
        return result;
    }

    /**
     * The request handler of this node: a request's rows come back through
     * {@link #setTupleSource(TupleSource, int)}.
     */
    public RequestHandler getRequestHandler() {
        return new RequestHandler();
    }

    public class RequestHandler {
        public void registerRequest(Object processorID, Object command, String modelName, int batchSize, int nodeID) throws BrabeLiaComponentException {
            setTupleSource(getDataManager().registerRequest(processorID, command, modelName, nodeID), 0);
        }
    }

    /**
     * Receives the rows of a request this node sent.
     */
    protected void setTupleSource(TupleSource tupleSource, int sortType) throws BrabeLiaComponentException {
    }

    protected void appendDetails(StringBuffer str) {
        str.append(getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1));
        str.append("(").append(nodeID).append(") output="); //$NON-NLS-1$ //$NON-NLS-2$
        str.append(elements).append(" "); //$NON-NLS-1$
    }

    public String toString() {
        StringBuffer str = new StringBuffer();
        appendDetails(str);
        return str.toString();
    }

    /**
     * Copies the settings and clones of the children of one node to another.
     */
    protected void copyBase(ProcessingNode from, ProcessingNode to) {
        to.nodeID = from.nodeID;
        to.batchSize = from.batchSize;
        to.elements = from.elements;
        to.variableContext = from.variableContext;
        to.children = new ProcessingNode[0];
        for (int i = 0; i < from.children.length; i++) {
            to.addChild((ProcessingNode)from.children[i].clone());
        }
    }

    protected void copyState(ProcessingNode from, ProcessingNode to) {
        copyBase(from, to);
    }

    /**
     * @return the description of this node: "type", "outputCols" and the "children" descriptions
     */
    public Map getProperties() {
        Map props = new HashMap();
        props.put("type", getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1)); //$NON-NLS-1$
        List cols = new ArrayList();
        for (int i = 0; i < elements.size(); i++) {
            cols.add(String.valueOf(elements.get(i)));
        }
        props.put("outputCols", cols); //$NON-NLS-1$
        List childProps = new ArrayList();
        for (int i = 0; i < children.length; i++) {
            childProps.add(children[i].getProperties());
        }
        props.put("children", childProps); //$NON-NLS-1$
        return props;
    }

    public abstract Object clone();
}

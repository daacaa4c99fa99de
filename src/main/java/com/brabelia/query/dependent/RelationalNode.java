package com.brabelia.query.dependent;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.common.buffer.TupleSourceID;
import com.brabelia.common.buffer.TupleSourceNotFoundException;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.CompoundCriteria;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.InCriteria;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.symbol.AliasSymbol;
import com.brabelia.query.sql.symbol.Constant;

import com.brabelia.query.sql.lang.Insert;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.SingleElementSymbol;
import com.brabelia.query.sql.util.ElementCollector;
import com.brabelia.query.sql.visitor.ExpressionMappingVisitor;
import com.brabelia.query.util.VariableContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A node that sends its command to a model's source through the data manager and returns the
 * rows that come back. With a result cache, it first waits for the rows of the independent side
 * of a dependent join, and adds to its query one criteria per set of values that
 * {@link #loadFromSource} leaves in {@link #requests}.
 */
public abstract class RelationalNode extends ProcessingNode {

    private Command command;
    private String modelName;
    private Map symbolMap;
    private ResultCache resultCache;

    /** The DependentValueSources whose values restrict the query. */
    protected List requests;
    /** The most values one criteria may hold (0: no limit). */
    protected int threshold;

    private boolean empty;
    private boolean sent;
    private TupleSource tupleSource;

    protected RelationalNode(int nodeID) {
        super(nodeID);
    }

    public void setQuery(Command command) {
        this.command = command;
    }

    public void setCommand(Command command) {
        setQuery(command);
    }

    public Command getCommand() {
        return command;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public Map getSymbolMap() {
        return symbolMap;
    }

    public void setSymbolMap(Map symbolMap) {
        this.symbolMap = symbolMap;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * The cache that receives the rows of the independent side of a dependent join.
     */
    public void setResultCache(ResultCache resultCache) {
        this.resultCache = resultCache;
    }

    public Map getElementMap() {
        return buildValueMap(getElements());
    }

    /**
     * No row can come back: the command is not sent.
     */
    public void markEmpty() {
        this.empty = true;
    }

    public void reset() {
        super.reset();
        this.empty = false;
        this.sent = false;
        this.tupleSource = null;
    }

    public void open() throws BrabeLiaComponentException {
        super.open();
        if (this.resultCache == null && this.command != null) {
            sendCommand();
        }
    }

    protected TupleBatch processBatch() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        if (this.command == null) {
            // no command of its own: the rows of the child pass on
            TupleBatch batch = getChildren()[0].nextBatch();
            for (int i = batch.getBeginRow(); i <= batch.getEndRow(); i++) {
                addTuple(batch.getTuple(i));
            }
            if (batch.getTerminationFlag()) {
                setFinished();
            }
            return getOutputBatch();
        }
        if (!this.sent) {
            TupleSource values = this.resultCache.getTupleSource();
            if (values == null) {
                throw BlockedException.INSTANCE;
            }
            int rowCount = 0;
            values.openSource();
            while (values.nextTuple() != null) {
                rowCount++;
            }
            values.closeSource();
            loadFromSource(rowCount, values);
            if (!this.empty) {
                sendCommand();
            }
            this.sent = true;
        }
        if (this.empty) {
            setFinished();
            return getOutputBatch();
        }
        while (!isBatchFull()) {
            List tuple = this.tupleSource.nextTuple();
            if (tuple == null) {
                this.tupleSource.closeSource();
                setFinished();
                break;
            }
            addTuple(tuple);
        }
        return getOutputBatch();
    }

    private void sendCommand() throws BrabeLiaComponentException {
        Command toSend = this.command;
        if (this.requests != null && !this.requests.isEmpty()) {
            Query query = (Query)this.command.clone();
            List crits = new ArrayList();
            if (query.getCriteria() != null) {
                crits.add(query.getCriteria());
            }
            for (Iterator i = this.requests.iterator(); i.hasNext();) {
                DependentValueSource dvs = (DependentValueSource)i.next();
                List values = new ArrayList();
                for (Iterator v = dvs.getValues().iterator(); v.hasNext();) {
                    values.add(new Constant(v.next()));
                }
                crits.add(values.size() == 1 ? (Criteria)new CompareCriteria(dvs.getSourceExpression(), CompareCriteria.EQ, (Constant)values.get(0))
                                             : new InCriteria(dvs.getSourceExpression(), values, false));
            }
            query.setCriteria(crits.size() == 1 ? (Criteria)crits.get(0) : new CompoundCriteria(crits));
            toSend = query;
        }
        this.sent = true;
        getRequestHandler().registerRequest(getContext().getProcessorID(), replaceVariables(toSend), this.modelName, getBatchSize(), getNodeId());
    }

    /**
     * @return the command with the values of the variables it names (procedure variables, the
     * values of an outer row) in their place
     */
    private Command replaceVariables(Command command) {
        VariableContext variables = getVariableContext();
        Map values = new HashMap();
        for (Iterator i = ElementCollector.getElements(command, true).iterator(); variables != null && i.hasNext();) {
            ElementSymbol element = (ElementSymbol)i.next();
            if (variables.containsVariable(element)) {
                values.put(element, new Constant(variables.getValue(element), element.getType()));
            }
        }
        if (values.isEmpty()) {
            return command;
        }
        command = (Command)command.clone();
        final List groups = command instanceof Query && ((Query)command).getFrom() != null ? ((Query)command).getFrom().getGroups() : new ArrayList();
        ExpressionMappingVisitor visitor = new ExpressionMappingVisitor(values) {
            public Expression replaceExpression(Expression expression) {
                // an element of the query's own group that has the alias of an outer row's group (in a view) keeps its name
                return expression instanceof ElementSymbol && !((ElementSymbol)expression).isExternalReference() && groups.contains(((ElementSymbol)expression).getGroupSymbol())
                    ? expression : super.replaceExpression(expression);
            }
        };
        PreOrderNavigator.doVisit(command, visitor);
        if (command instanceof Insert) {
            List insertValues = new ArrayList();
            for (Iterator i = ((Insert)command).getValues().iterator(); i.hasNext();) {
                insertValues.add(visitor.replaceExpression((Expression)i.next()));
            }
            ((Insert)command).setValues(insertValues);
        }
        Command query = command instanceof Insert ? ((Insert)command).getQueryExpression() : command;
        if (query instanceof Query) {
            // a variable in the select list (of an INSERT's query too) is selected as its value, under its name
            List symbols = new ArrayList();
            for (Iterator i = ((Query)query).getSelect().getSymbols().iterator(); i.hasNext();) {
                SingleElementSymbol symbol = (SingleElementSymbol)i.next();
                Object selected = symbol instanceof AliasSymbol ? ((AliasSymbol)symbol).getSymbol() : symbol;
                Expression value = selected instanceof ElementSymbol ? visitor.replaceExpression((Expression)selected) : null;
                symbols.add(value == null || value == selected ? symbol : new AliasSymbol(symbol.getShortName(), new ExpressionSymbol("expr", value))); //$NON-NLS-1$
            }
            ((Query)query).getSelect().setSymbols(symbols);
        }
        return command;
    }

    protected void setTupleSource(TupleSource tupleSource, int sortType) throws BrabeLiaComponentException {
        this.tupleSource = tupleSource;
        tupleSource.openSource();
    }

    /**
     * Reads the values of a dependent join from a buffered tuple source.
     */
    protected void loadFromTupleSource(TupleSourceID sourceID) throws BlockedException, BrabeLiaComponentException {
        try {
            loadFromSource(getBufferManager().getRowCount(sourceID), getBufferManager().getTupleSource(sourceID));
        } catch (TupleSourceNotFoundException e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        }
    }

    /**
     * Reads the values of a dependent join; the dependent access node fills {@link #requests}.
     */
    protected void loadFromSource(int rowCount, TupleSource source) throws BrabeLiaComponentException {
    }

    protected void appendDetails(StringBuffer str) {
        super.appendDetails(str);
        str.append(this.command);
    }

    protected void copyRelationalBase(RelationalNode from, RelationalNode to) {
        copyBase(from, to);
        to.command = from.command == null ? null : (Command)from.command.clone();
        to.modelName = from.modelName;
        to.symbolMap = from.symbolMap;
        to.resultCache = from.resultCache;
        to.threshold = from.threshold;
    }

    public Map getProperties() {
        Map props = super.getProperties();
        if (this.command != null) {
            props.put("sql", this.command.toString()); //$NON-NLS-1$
            props.put("modelName", this.modelName); //$NON-NLS-1$
        }
        return props;
    }
}

package com.brabelia.query.dependent;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.query.processor.ProcessorPlan;
import com.brabelia.query.processor.SubqueryProcessor;
import com.brabelia.query.sql.symbol.ScalarSubquery;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.util.VariableContext;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The values of the scalar subqueries of a dependent project node's select symbols: for each row,
 * each subquery's plan runs with the row's values of the elements it names, and its rows are kept
 * as the subquery's, in the node's variables, for the node's projection of that row.
 */
public class DependentValueStore {

    private List values;
    private List selectSymbols;
    private List extraColumns;
    private CommandContext context;
    private VariableContext variables;

    /**
     * @param values the plans of the subqueries
     * @param selectSymbols the {@link ScalarSubquery}s, paired by position with the plans
     */
    public void setValues(List values, List selectSymbols) {
        this.values = values;
        this.selectSymbols = selectSymbols;
    }

    public List getValues() {
        return values;
    }

    public void setExtraColumns(List extraColumns) {
        this.extraColumns = extraColumns;
    }

    public List getExtraColumns() {
        return extraColumns;
    }

    public List getSelectSymbols() {
        return selectSymbols;
    }

    /** @return whether the column is a select symbol rather than an extra column */
    public boolean isIncluded(int column) {
        return extraColumns == null || !extraColumns.contains(new Integer(column));
    }

    /**
     * Takes no rows from outside: {@link #processRows} runs the plan of each value for the row.
     */
    public void loadTuples(TupleSource tupleSource, int valueSourceID) {
    }

    public void reset() {
        for (Iterator i = values.iterator(); i.hasNext();) {
            ((ProcessorPlan)i.next()).reset();
        }
    }

    public void initialize(CommandContext context, Map elementMap, VariableContext variables, BufferManager bufferManager) {
        this.context = context;
        this.variables = variables;
    }

    /**
     * Has nothing to release: each run of a value's plan is closed once its rows are read.
     */
    public void close(BufferManager bufferManager) throws BrabeLiaComponentException {
    }

    public void processRows(Map elementMap, List tuple, BufferManager bufferManager, String requestId)
        throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        for (int i = 0; i < values.size(); i++) {
            ScalarSubquery subquery = (ScalarSubquery)selectSymbols.get(i);
            VariableContext rowVariables = new VariableContext(variables, subquery, elementMap, tuple);
            variables.setValue(subquery, ((SubqueryProcessor)context.getSubqueryEvaluator()).getValues((ProcessorPlan)values.get(i), rowVariables));
        }
    }
}

package com.brabelia.query.dependent;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.query.processor.ProcessorPlan;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.util.VariableContext;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The values of the select symbols of a dependent project node: for each row, each symbol's plan
 * runs with the row's elements as variables, and its first value becomes the symbol's value.
 */
public class DependentValueStore {

    private List values;
    private List selectSymbols;
    private List extraColumns;
    private CommandContext context;
    private VariableContext variables;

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

    /** @return whether the column is a select symbol rather than an extra column */
    public boolean isIncluded(int column) {
        return extraColumns == null || !extraColumns.contains(new Integer(column));
    }

    /**
     * Hands rows to the plan of one value.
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

    public void close(BufferManager bufferManager) throws BrabeLiaComponentException {
    }

    public void processRows(Map elementMap, List tuple, BufferManager bufferManager, String requestId)
        throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        VariableContext rowVariables = new VariableContext(variables);
        for (Iterator i = elementMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            rowVariables.setValue(entry.getKey(), tuple.get(((Integer)entry.getValue()).intValue()));
        }
        for (int i = 0; i < values.size(); i++) {
            ProcessorPlan plan = (ProcessorPlan)values.get(i);
            CommandContext planContext = (CommandContext)context.clone();
            plan.reset();
            // the plan keeps the data manager it was made with
            plan.initialize(planContext, plan.getDataManager(), bufferManager);
            plan.setVariableContext(rowVariables);
            plan.open();
            Object value = null;
            boolean found = false;
            while (true) {
                TupleBatch batch = plan.nextBatch();
                if (!found && batch.getRowCount() > 0) {
                    value = batch.getTuple(batch.getBeginRow()).get(0);
                    found = true;
                }
                if (batch.getTerminationFlag()) {
                    break;
                }
            }
            plan.close();
            variables.setValue(selectSymbols.get(i), value);
        }
    }
}

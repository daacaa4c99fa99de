package com.brabelia.query.util;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.common.buffer.TupleSourceID;
import com.brabelia.query.sql.lang.Command;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The context of one run of a command, handed through the rewriter to the evaluators and to the
 * processing nodes.
 */
public class CommandContext implements ProcessingContext, Cloneable {

    /**
     * Gives the values of a subquery (the first column of its rows), for the evaluators, run for
     * the row that the element map lays out.
     */
    public interface SubqueryEvaluator {
        List getValues(Command subquery, Map elements, List tuple, VariableContext variables) throws BrabeLiaComponentException;
    }

    private Object processorID;
    private String connectionID;
    private TupleSourceID tupleSourceID;
    private Object multiSourcePlanModifier;
    private SubqueryEvaluator subqueryEvaluator;
    private Map commandValues = new HashMap();

    public CommandContext() {
    }

    public CommandContext(Object processorID, String connectionID) {
        this.processorID = processorID;
        this.connectionID = connectionID;
    }

    public Object getProcessorID() {
        return processorID;
    }

    public void setProcessorID(Object processorID) {
        this.processorID = processorID;
    }

    public String getConnectionID() {
        return connectionID;
    }

    public void setConnectionID(String connectionID) {
        this.connectionID = connectionID;
    }

    /** @return where the processor puts the results, or null to let it make one */
    public TupleSourceID getTupleSourceID() {
        return tupleSourceID;
    }

    public void setTupleSourceID(TupleSourceID tupleSourceID) {
        this.tupleSourceID = tupleSourceID;
    }

    public Object getMultiSourcePlanModifier() {
        return multiSourcePlanModifier;
    }

    public void setMultiSourcePlanModifier(Object multiSourcePlanModifier) {
        this.multiSourcePlanModifier = multiSourcePlanModifier;
    }

    public SubqueryEvaluator getSubqueryEvaluator() {
        return subqueryEvaluator;
    }

    public void setSubqueryEvaluator(SubqueryEvaluator subqueryEvaluator) {
        this.subqueryEvaluator = subqueryEvaluator;
    }

    /**
     * @return the values of the functions that give one value per command (now(), ...), shared
     * by the clones of this context
     */
    public Map getCommandValues() {
        return commandValues;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}

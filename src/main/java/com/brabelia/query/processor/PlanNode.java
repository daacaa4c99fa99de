package com.brabelia.query.processor;

import com.brabelia.query.dependent.ProcessingNode;
import com.brabelia.query.util.VariableContext;

import java.util.List;

/**
 * The node that owns a join strategy: its two children (left, right) and the join keys of each.
 */
public interface PlanNode {

    ProcessingNode[] getChildren();

    /** @return the key expressions of the left side, paired by position with the right ones */
    List getLeftExpressions();

    List getRightExpressions();

    VariableContext getVariableContext();
}

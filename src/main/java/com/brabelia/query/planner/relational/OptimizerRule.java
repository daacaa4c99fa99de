package com.brabelia.query.planner.relational;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryPlannerException;
import com.brabelia.query.analysis.AnalysisRecord;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.optimizer.capabilities.CapabilitiesFinder;
import com.brabelia.query.plannodes.PlanNode;
import com.brabelia.query.util.CommandContext;

/**
 * A rewrite of the relational plan tree, run from the optimizer's rule stack.
 */
public interface OptimizerRule {

    /**
     * @return the root of the plan, which may be a new node
     */
    PlanNode execute(PlanNode plan, QueryMetadataInterface metadata, CapabilitiesFinder capabilitiesFinder,
                     RuleStack rules, AnalysisRecord analysisRecord, CommandContext context)
        throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException;
}

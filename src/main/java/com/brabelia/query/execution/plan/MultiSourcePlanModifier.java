/*
 * Declares the hook that adjusts an already built processor plan, using query metadata, so it can
 * run against multiple sources.
 */
package com.brabelia.query.execution.plan;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.processor.ProcessorPlan;

/**
 * 
 * Modifies processor plans for multisource execution
 */
public interface MultiSourcePlanModifier {
	
	void modifyPlan(ProcessorPlan plan, QueryMetadataInterface metadata) throws BrabeLiaComponentException;

}

/*
 * Translates a connector's ConnectorCapabilities into a BasicSourceCapabilities for the query
 * engine. convertCapabilities builds a new target object on each call. It maps the integer scope
 * code to a scope name and copies each boolean support flag under a dotted string key. It then
 * registers the connector's function names in lower case and stores the maximum IN-criteria size
 * and the connector id as source properties. The one-argument overload delegates with a null
 * connector id, and no state is kept between calls.
 */
package com.brabelia.dqp.internal.datamgr;

import com.brabelia.data.api.ConnectorCapabilities;
import com.brabelia.query.optimizer.capabilities.BasicSourceCapabilities;
import com.brabelia.query.optimizer.capabilities.SourceCapabilities;

import java.util.Iterator;
import java.util.List;

/** 
 * Converts connector capabilities into the capabilities object used by the query engine.
 */
public class CapabilitiesConverter {

    /**
     * Private so the class cannot be instantiated; all of its work is done through the static
     * convertCapabilities overloads.
     */
    private CapabilitiesConverter() {
        super();
    }
    
	/** 
     * Create the DQP capabilities object based on these capabilities
     * @return Capabilities object based on these data capabilities
     */
    public static SourceCapabilities convertCapabilities(ConnectorCapabilities srcCaps) {
        // Passes a null connectorID, so the result's CONNECTOR_ID source property is set to null
        // rather than left unset.
        return convertCapabilities(srcCaps, null);
    }
    
    /**
     * srcCaps must be non-null because it is dereferenced on the first call below; connectorID may
     * be null and is stored as given.
     */
    public static SourceCapabilities convertCapabilities(ConnectorCapabilities srcCaps, String connectorID) {
        BasicSourceCapabilities tgtCaps = new BasicSourceCapabilities();
        // Basic elements
        int scopeValue = srcCaps.getCapabilitiesScope();
        // The switch has no default branch, so for any scope code other than 0 or 1 setScope is
        // never called and the target keeps whatever scope BasicSourceCapabilities starts with.
        switch (scopeValue) {
            case 0: // global scope
                tgtCaps.setScope("GLOBAL");
                break;
            case 1: // per-user scope
                tgtCaps.setScope("PERUSER");
                break;
        }
        
        // SELECT Clause Capabilities
        tgtCaps.setCapabilitySupport("QUERY.SELECT.DISTINCT", 
                           srcCaps.supportsSelectDistinct());
        tgtCaps.setCapabilitySupport("QUERY.SELECT.LITERALS", 
                           srcCaps.supportsSelectLiterals());
        // FROM Clause Capabilities
        tgtCaps.setCapabilitySupport("QUERY.FROM.JOIN.ALIAS", 
                           srcCaps.supportsAliasedGroup());
        // Each flag is copied as reported, with no check between parent and child keys; for
        // example, QUERY.FROM.JOIN.OUTER.FULL can end up true while QUERY.FROM.JOIN is false.
        tgtCaps.setCapabilitySupport("QUERY.FROM.JOIN", 
                           srcCaps.supportsJoins());
        tgtCaps.setCapabilitySupport("QUERY.FROM.JOIN.SELFJOIN", 
                           srcCaps.supportsSelfJoins());
		tgtCaps.setCapabilitySupport("QUERY.FROM.JOIN.OUTER", 
                           srcCaps.supportsOuterJoins());
		tgtCaps.setCapabilitySupport("QUERY.FROM.JOIN.OUTER.FULL", 
                           srcCaps.supportsFullOuterJoins());
        tgtCaps.setCapabilitySupport("QUERY.FROM.INLINE.VIEWS", 
                           srcCaps.supportsInlineViews());
        tgtCaps.setCapabilitySupport("QUERY.FROM.INLINE.VIEWS.ORDERBY", 
                           srcCaps.supportsOrderByInInlineViews());
        // WHERE and related Capabilities
        tgtCaps.setCapabilitySupport("QUERY.WHERE", 
                           srcCaps.supportsCriteria());
		// BETWEEN is stored under its own key, separate from the generic QUERY.WHERE.COMPARE flag
		// and the individual operator keys that follow.
		tgtCaps.setCapabilitySupport("QUERY.WHERE.BETWEEN", 
                           srcCaps.supportsBetweenCriteria());
        tgtCaps.setCapabilitySupport("QUERY.WHERE.COMPARE", 
                           srcCaps.supportsCompareCriteria());
        // Each comparison operator (EQ, NE, LT, LE, GT, GE) gets its own key, so a source can
        // report equality support without ordering comparisons.
        tgtCaps.setCapabilitySupport("QUERY.WHERE.COMPARE.EQ", 
                           srcCaps.supportsCompareCriteriaEquals());
        tgtCaps.setCapabilitySupport("QUERY.WHERE.COMPARE.NE", 
                           srcCaps.supportsCompareCriteriaNotEquals());
        tgtCaps.setCapabilitySupport("QUERY.WHERE.COMPARE.LT", 
                           srcCaps.supportsCompareCriteriaLessThan());
        tgtCaps.setCapabilitySupport("QUERY.WHERE.COMPARE.LE", 
                           srcCaps.supportsCompareCriteriaLessThanOrEqual());
        tgtCaps.setCapabilitySupport("QUERY.WHERE.COMPARE.GT", 
                           srcCaps.supportsCompareCriteriaGreaterThan());
        tgtCaps.setCapabilitySupport("QUERY.WHERE.COMPARE.GE", 
                           srcCaps.supportsCompareCriteriaGreaterThanOrEqual());
        tgtCaps.setCapabilitySupport("QUERY.WHERE.LIKE", 
                           srcCaps.supportsLikeCriteria());
        tgtCaps.setCapabilitySupport("QUERY.WHERE.LIKE.ESCAPE", 
                           srcCaps.supportsLikeCriteriaEscapeCharacter());
		tgtCaps.setCapabilitySupport("QUERY.WHERE.IN", 
                           srcCaps.supportsInCriteria());
        // Subquery support inside IN is tracked apart from plain QUERY.WHERE.IN, so a connector
        // may accept literal IN lists but not IN (SELECT ...).
        tgtCaps.setCapabilitySupport("QUERY.WHERE.IN.SUBQUERY", 
                           srcCaps.supportsInCriteriaSubquery());
		tgtCaps.setCapabilitySupport("QUERY.WHERE.ISNULL", 
                           srcCaps.supportsIsNullCriteria());
        tgtCaps.setCapabilitySupport("QUERY.WHERE.AND", 
                           srcCaps.supportsAndCriteria());
		tgtCaps.setCapabilitySupport("QUERY.WHERE.OR", 
                           srcCaps.supportsOrCriteria());
		tgtCaps.setCapabilitySupport("QUERY.WHERE.NOT", 
                           srcCaps.supportsNotCriteria());
		tgtCaps.setCapabilitySupport("QUERY.WHERE.QUANT.EXISTS", 
                           srcCaps.supportsExistsCriteria());
		tgtCaps.setCapabilitySupport("QUERY.WHERE.QUANT.COMPARE", 
                           srcCaps.supportsQuantifiedCompareCriteria());
		tgtCaps.setCapabilitySupport("QUERY.WHERE.QUANT.SOME", 
                           srcCaps.supportsQuantifiedCompareCriteriaSome());
		tgtCaps.setCapabilitySupport("QUERY.WHERE.QUANT.ALL", 
                           srcCaps.supportsQuantifiedCompareCriteriaAll());
        // Order by Capabilities
        tgtCaps.setCapabilitySupport("QUERY.ORDERBY", 
                           srcCaps.supportsOrderBy());
        // Aggregates
        tgtCaps.setCapabilitySupport("QUERY.AGGREGATES", 
                           srcCaps.supportsAggregates());
        // Aggregate functions are reported one per key, alongside the general QUERY.AGGREGATES
        // flag set just above.
        tgtCaps.setCapabilitySupport("QUERY.AGGREGATES.SUM", 
                           srcCaps.supportsAggregatesSum());
		tgtCaps.setCapabilitySupport("QUERY.AGGREGATES.AVG", 
                           srcCaps.supportsAggregatesAvg());
		tgtCaps.setCapabilitySupport("QUERY.AGGREGATES.MIN", 
                           srcCaps.supportsAggregatesMin());
		tgtCaps.setCapabilitySupport("QUERY.AGGREGATES.MAX", 
                           srcCaps.supportsAggregatesMax());
		tgtCaps.setCapabilitySupport("QUERY.AGGREGATES.COUNT", 
                           srcCaps.supportsAggregatesCount());
        tgtCaps.setCapabilitySupport("QUERY.AGGREGATES.COUNT.STAR", 
                           srcCaps.supportsAggregatesCountStar());
        tgtCaps.setCapabilitySupport("QUERY.AGGREGATES.DISTINCT", 
                           srcCaps.supportsAggregatesDistinct());
        // Subqueries and related Capabilities
        tgtCaps.setCapabilitySupport("QUERY.SUBQUERIES.SCALAR", 
                           srcCaps.supportsScalarSubqueries());
        // Correlated subquery support is recorded separately from scalar subquery support.
        tgtCaps.setCapabilitySupport("QUERY.SUBQUERIES.CORRELATED", 
                           srcCaps.supportsCorrelatedSubqueries());
        // CASE Expressions
        tgtCaps.setCapabilitySupport("QUERY.CASE",
                          srcCaps.supportsCaseExpressions());
        tgtCaps.setCapabilitySupport("QUERY.SEARCHED.CASE",
                          srcCaps.supportsSearchedCaseExpressions());
        // Union and related Capabilities
        tgtCaps.setCapabilitySupport("QUERY.UNION", 
                           srcCaps.supportsUnions());
        // ORDER BY over a UNION has its own key, independent of the plain QUERY.ORDERBY flag.
        tgtCaps.setCapabilitySupport("QUERY.UNION.ORDERBY", 
                           srcCaps.supportsUnionOrderBy());
        // Updates and related Capabilities (3 = batched updates execution mode)
        tgtCaps.setCapabilitySupport("UPDATE.BATCHED",
                           srcCaps.supportsExecutionMode(3));
        // Function and related Capabilities
        tgtCaps.setCapabilitySupport("FUNCTION",
                           srcCaps.supportsScalarFunctions());
        // This flag concerns functions inside GROUP BY and is separate from the general FUNCTION
        // flag set just above.
        tgtCaps.setCapabilitySupport("QUERY.GROUPBY.FUNCTIONS", 
                           srcCaps.supportsFunctionsInGroupBy());
        // Limit capability
        tgtCaps.setCapabilitySupport("ROWLIMIT", 
                           srcCaps.supportsRowLimit());
        
        // Offset capability
        tgtCaps.setCapabilitySupport("ROWOFFSET", 
                           srcCaps.supportsRowOffset());

        // Load any functions defined in capabilities object.
		List functions = srcCaps.getSupportedFunctions();
		// A null or empty function list skips registration entirely, so no function-level support
		// entries are added.
		if ( functions != null && functions.size() > 0 ) {
		    String func = null;
		    for (Iterator iter = functions.iterator(); iter.hasNext();) {									
                // Each element is cast to String; a non-String element throws ClassCastException,
                // and a null element throws NullPointerException at toLowerCase on the next line.
                func = (String) iter.next();										
                // Names are lowercased before registration, so "CONCAT" and "concat" map to the
                // same entry; a duplicate simply sets that entry to true again.
                tgtCaps.setFunctionSupport(func.toLowerCase(), true);
            }
		}

        // constraints
        tgtCaps.setSourceProperty("MAX.IN.CRITERIA.SIZE", new Integer(srcCaps.getMaxInCriteriaSize()));
        
        // Stored after the capability flags; with the one-argument overload the value here is
        // null.
        tgtCaps.setSourceProperty("CONNECTOR_ID", connectorID);
        // return
        return tgtCaps;        
	}    

}

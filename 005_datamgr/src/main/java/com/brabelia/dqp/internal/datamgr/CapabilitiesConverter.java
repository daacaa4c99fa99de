package com.brabelia.dqp.internal.datamgr;

import com.brabelia.data.api.ConnectorCapabilities;
import com.brabelia.query.j.e.a;
import com.brabelia.query.j.e.e;

import java.util.Iterator;
import java.util.List;

/** 
 * Converts connector capabilities into the capabilities object used by the query engine.
 */
public class CapabilitiesConverter {

    /**
     * Only static conversion methods are offered, so instances are never created.
     */
    private CapabilitiesConverter() {
        super();
    }
    
	/** 
     * Create the DQP capabilities object based on these capabilities
     * @return Capabilities object based on these data capabilities
     */
    public static a convertCapabilities(ConnectorCapabilities srcCaps) {
        // The single-argument form always records a null connector ID in the result.
        return convertCapabilities(srcCaps, null);
    }
    
    /**
     * Builds a new capabilities object on every call, with each supports result copied under a
     * fixed string key. A new source capability needs its own line here to reach the query engine.
     */
    public static a convertCapabilities(ConnectorCapabilities srcCaps, String connectorID) {
        e tgtCaps = new e();
        // Basic elements
        int scopeValue = srcCaps.getCapabilitiesScope();
        // Only scope values 0 and 1 are mapped. Any other value falls through with no scope call,
        // leaving whatever the new object starts with.
        switch (scopeValue) {
            case 0: // global scope
                tgtCaps.e("GLOBAL");
                break;
            case 1: // per-user scope
                tgtCaps.e("PERUSER");
                break;
        }
        
        // SELECT Clause Capabilities
        tgtCaps.f("QUERY.SELECT.DISTINCT", 
                           srcCaps.supportsSelectDistinct());
        tgtCaps.f("QUERY.SELECT.LITERALS", 
                           srcCaps.supportsSelectLiterals());
        // FROM Clause Capabilities
        tgtCaps.f("QUERY.FROM.JOIN.ALIAS", 
                           srcCaps.supportsAliasedGroup());
        // Flags are copied independently. A source reporting self joins but not joins yields
        // exactly that combination, since no parent and child dependency is enforced here.
        tgtCaps.f("QUERY.FROM.JOIN", 
                           srcCaps.supportsJoins());
        tgtCaps.f("QUERY.FROM.JOIN.SELFJOIN", 
                           srcCaps.supportsSelfJoins());
		tgtCaps.f("QUERY.FROM.JOIN.OUTER", 
                           srcCaps.supportsOuterJoins());
		tgtCaps.f("QUERY.FROM.JOIN.OUTER.FULL", 
                           srcCaps.supportsFullOuterJoins());
        tgtCaps.f("QUERY.FROM.INLINE.VIEWS", 
                           srcCaps.supportsInlineViews());
        tgtCaps.f("QUERY.FROM.INLINE.VIEWS.ORDERBY", 
                           srcCaps.supportsOrderByInInlineViews());
        // WHERE and related Capabilities
        tgtCaps.f("QUERY.WHERE", 
                           srcCaps.supportsCriteria());
		tgtCaps.f("QUERY.WHERE.BETWEEN", 
                           srcCaps.supportsBetweenCriteria());
        tgtCaps.f("QUERY.WHERE.COMPARE", 
                           srcCaps.supportsCompareCriteria());
        tgtCaps.f("QUERY.WHERE.COMPARE.EQ", 
                           srcCaps.supportsCompareCriteriaEquals());
        tgtCaps.f("QUERY.WHERE.COMPARE.NE", 
                           srcCaps.supportsCompareCriteriaNotEquals());
        tgtCaps.f("QUERY.WHERE.COMPARE.LT", 
                           srcCaps.supportsCompareCriteriaLessThan());
        tgtCaps.f("QUERY.WHERE.COMPARE.LE", 
                           srcCaps.supportsCompareCriteriaLessThanOrEqual());
        tgtCaps.f("QUERY.WHERE.COMPARE.GT", 
                           srcCaps.supportsCompareCriteriaGreaterThan());
        tgtCaps.f("QUERY.WHERE.COMPARE.GE", 
                           srcCaps.supportsCompareCriteriaGreaterThanOrEqual());
        tgtCaps.f("QUERY.WHERE.LIKE", 
                           srcCaps.supportsLikeCriteria());
        tgtCaps.f("QUERY.WHERE.LIKE.ESCAPE", 
                           srcCaps.supportsLikeCriteriaEscapeCharacter());
		tgtCaps.f("QUERY.WHERE.IN", 
                           srcCaps.supportsInCriteria());
        tgtCaps.f("QUERY.WHERE.IN.SUBQUERY", 
                           srcCaps.supportsInCriteriaSubquery());
		tgtCaps.f("QUERY.WHERE.ISNULL", 
                           srcCaps.supportsIsNullCriteria());
        tgtCaps.f("QUERY.WHERE.AND", 
                           srcCaps.supportsAndCriteria());
		tgtCaps.f("QUERY.WHERE.OR", 
                           srcCaps.supportsOrCriteria());
		tgtCaps.f("QUERY.WHERE.NOT", 
                           srcCaps.supportsNotCriteria());
		tgtCaps.f("QUERY.WHERE.QUANT.EXISTS", 
                           srcCaps.supportsExistsCriteria());
		tgtCaps.f("QUERY.WHERE.QUANT.COMPARE", 
                           srcCaps.supportsQuantifiedCompareCriteria());
		tgtCaps.f("QUERY.WHERE.QUANT.SOME", 
                           srcCaps.supportsQuantifiedCompareCriteriaSome());
		tgtCaps.f("QUERY.WHERE.QUANT.ALL", 
                           srcCaps.supportsQuantifiedCompareCriteriaAll());
        // Order by Capabilities
        tgtCaps.f("QUERY.ORDERBY", 
                           srcCaps.supportsOrderBy());
        // Aggregates
        tgtCaps.f("QUERY.AGGREGATES", 
                           srcCaps.supportsAggregates());
        tgtCaps.f("QUERY.AGGREGATES.SUM", 
                           srcCaps.supportsAggregatesSum());
		tgtCaps.f("QUERY.AGGREGATES.AVG", 
                           srcCaps.supportsAggregatesAvg());
		tgtCaps.f("QUERY.AGGREGATES.MIN", 
                           srcCaps.supportsAggregatesMin());
		tgtCaps.f("QUERY.AGGREGATES.MAX", 
                           srcCaps.supportsAggregatesMax());
		tgtCaps.f("QUERY.AGGREGATES.COUNT", 
                           srcCaps.supportsAggregatesCount());
        tgtCaps.f("QUERY.AGGREGATES.COUNT.STAR", 
                           srcCaps.supportsAggregatesCountStar());
        tgtCaps.f("QUERY.AGGREGATES.DISTINCT", 
                           srcCaps.supportsAggregatesDistinct());
        // Subqueries and related Capabilities
        tgtCaps.f("QUERY.SUBQUERIES.SCALAR", 
                           srcCaps.supportsScalarSubqueries());
        tgtCaps.f("QUERY.SUBQUERIES.CORRELATED", 
                           srcCaps.supportsCorrelatedSubqueries());
        // CASE Expressions
        tgtCaps.f("QUERY.CASE",
                          srcCaps.supportsCaseExpressions());
        tgtCaps.f("QUERY.SEARCHED.CASE",
                          srcCaps.supportsSearchedCaseExpressions());
        // Union and related Capabilities
        tgtCaps.f("QUERY.UNION", 
                           srcCaps.supportsUnions());
        tgtCaps.f("QUERY.UNION.ORDERBY", 
                           srcCaps.supportsUnionOrderBy());
        // Updates and related Capabilities (3 = batched updates execution mode)
        tgtCaps.f("UPDATE.BATCHED",
                           srcCaps.supportsExecutionMode(3));
        // Function and related Capabilities
        tgtCaps.f("FUNCTION",
                           srcCaps.supportsScalarFunctions());
        tgtCaps.f("QUERY.GROUPBY.FUNCTIONS", 
                           srcCaps.supportsFunctionsInGroupBy());
        // Limit capability
        tgtCaps.f("ROWLIMIT", 
                           srcCaps.supportsRowLimit());
        
        // Offset capability
        tgtCaps.f("ROWOFFSET", 
                           srcCaps.supportsRowOffset());

        // Load any functions defined in capabilities object.
		List functions = srcCaps.getSupportedFunctions();
		// A null or empty list adds no functions. Every entry must be a String, or the cast throws
		// ClassCastException.
		if ( functions != null && functions.size() > 0 ) {
		    String func = null;
		    for (Iterator iter = functions.iterator(); iter.hasNext();) {									
                func = (String) iter.next();										
                // Names are lowercased first, so CONCAT and concat from the source both arrive as
                // "concat".
                tgtCaps.g(func.toLowerCase(), true);
            }
		}

        // constraints
        tgtCaps.h("MAX.IN.CRITERIA.SIZE", new Integer(srcCaps.getMaxInCriteriaSize()));
        
        // May be null when reached through the single-argument overload; the value is passed on as
        // given.
        tgtCaps.h("CONNECTOR_ID", connectorID);
        // return
        return tgtCaps;        
	}    

}

package com.brabelia.data.api;

import java.util.List;

/**
 * What a connector's source can evaluate of a command. CapabilitiesConverter turns it into the
 * query engine's capabilities.
 */
public interface ConnectorCapabilities {

    /** @return 0 when the capabilities are the same for every user, 1 when they are per user */
    int getCapabilitiesScope();

    /** @return the names of the scalar functions that the source evaluates */
    List getSupportedFunctions();

    /** @return the largest number of values in one IN criteria */
    int getMaxInCriteriaSize();

    /** @param executionMode 3 = batched updates */
    boolean supportsExecutionMode(int executionMode);

    boolean supportsAggregates();

    boolean supportsAggregatesAvg();

    boolean supportsAggregatesCount();

    boolean supportsAggregatesCountStar();

    boolean supportsAggregatesDistinct();

    boolean supportsAggregatesMax();

    boolean supportsAggregatesMin();

    boolean supportsAggregatesSum();

    boolean supportsAliasedGroup();

    boolean supportsAndCriteria();

    boolean supportsBetweenCriteria();

    boolean supportsCaseExpressions();

    boolean supportsCompareCriteria();

    boolean supportsCompareCriteriaEquals();

    boolean supportsCompareCriteriaGreaterThan();

    boolean supportsCompareCriteriaGreaterThanOrEqual();

    boolean supportsCompareCriteriaLessThan();

    boolean supportsCompareCriteriaLessThanOrEqual();

    boolean supportsCompareCriteriaNotEquals();

    boolean supportsCorrelatedSubqueries();

    boolean supportsCriteria();

    boolean supportsExistsCriteria();

    boolean supportsFullOuterJoins();

    boolean supportsFunctionsInGroupBy();

    boolean supportsInCriteria();

    boolean supportsInCriteriaSubquery();

    boolean supportsInlineViews();

    boolean supportsIsNullCriteria();

    boolean supportsJoins();

    boolean supportsLikeCriteria();

    boolean supportsLikeCriteriaEscapeCharacter();

    boolean supportsNotCriteria();

    boolean supportsOrCriteria();

    boolean supportsOrderBy();

    boolean supportsOrderByInInlineViews();

    boolean supportsOuterJoins();

    boolean supportsQuantifiedCompareCriteria();

    boolean supportsQuantifiedCompareCriteriaAll();

    boolean supportsQuantifiedCompareCriteriaSome();

    boolean supportsRowLimit();

    boolean supportsRowOffset();

    boolean supportsScalarFunctions();

    boolean supportsScalarSubqueries();

    boolean supportsSearchedCaseExpressions();

    boolean supportsSelectDistinct();

    boolean supportsSelectLiterals();

    boolean supportsSelfJoins();

    boolean supportsUnionOrderBy();

    boolean supportsUnions();
}

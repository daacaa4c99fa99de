/*
 * Answers the query engine's questions about what a JDBC source can evaluate of a command. Every
 * method returns a literal or the shared function list, so the answers never depend on the user,
 * the connection or the call. JDBCConnection.getCapabilities makes a new instance on each call.
 * The SQL that JDBCConnection writes relies on these answers, for example its rewriting of || for
 * MariaDB, so a change here must stay within what that translation can express.
 */
package com.brabelia.data.jdbc;

import java.util.Arrays;
import java.util.List;

import com.brabelia.data.api.ConnectorCapabilities;

/**
 * What a JDBC source evaluates plainly: joins and left/right outer joins, criteria, order by,
 * aggregates, subqueries, unions, LIMIT and the common scalar functions; not full outer joins,
 * correlated subqueries, functions in GROUP BY or a row offset.
 */
public class JDBCCapabilities implements ConnectorCapabilities {

    /**
     * The scalar functions and operators the source evaluates. The list is fixed-size because it
     * comes from Arrays.asList, so adding or removing a name from a caller throws
     * UnsupportedOperationException; a new function has to be added in this array. "||" is listed
     * even for MariaDB, because JDBCConnection rewrites it there as concat.
     */
    private static final List FUNCTIONS = Arrays.asList(new String[] {"+", "-", "*", "/", "||", "abs", "mod", "concat", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
        "length", "lower", "upper", "lcase", "ucase", "trim", "ltrim", "rtrim", "substring", "replace", "locate", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
        "year", "month", "dayofmonth", "hour", "minute", "second"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

    /**
     * Scope 0 means the answers are shared by every user. That holds because no method here reads
     * a security context or connection state.
     */
    public int getCapabilitiesScope() {
        return 0;
    }

    public List getSupportedFunctions() {
        return FUNCTIONS;
    }

    /**
     * No more than 1000 values are allowed in one IN criteria.
     */
    public int getMaxInCriteriaSize() {
        return 1000;
    }

    /**
     * Only mode 3, batched updates, is reported. Every other mode number gives false.
     */
    public boolean supportsExecutionMode(int executionMode) {
        return executionMode == 3;
    }

    public boolean supportsAggregates() {
        return true;
    }

    public boolean supportsAggregatesAvg() {
        return true;
    }

    public boolean supportsAggregatesCount() {
        return true;
    }

    public boolean supportsAggregatesCountStar() {
        return true;
    }

    public boolean supportsAggregatesDistinct() {
        return true;
    }

    public boolean supportsAggregatesMax() {
        return true;
    }

    public boolean supportsAggregatesMin() {
        return true;
    }

    public boolean supportsAggregatesSum() {
        return true;
    }

    public boolean supportsAliasedGroup() {
        return true;
    }

    public boolean supportsAndCriteria() {
        return true;
    }

    public boolean supportsBetweenCriteria() {
        return true;
    }

    public boolean supportsCaseExpressions() {
        return true;
    }

    public boolean supportsCompareCriteria() {
        return true;
    }

    public boolean supportsCompareCriteriaEquals() {
        return true;
    }

    public boolean supportsCompareCriteriaGreaterThan() {
        return true;
    }

    public boolean supportsCompareCriteriaGreaterThanOrEqual() {
        return true;
    }

    public boolean supportsCompareCriteriaLessThan() {
        return true;
    }

    public boolean supportsCompareCriteriaLessThanOrEqual() {
        return true;
    }

    public boolean supportsCompareCriteriaNotEquals() {
        return true;
    }

    /**
     * A subquery may be sent only when it does not refer to the outer query. Scalar, IN and EXISTS
     * subqueries are otherwise reported as supported.
     */
    public boolean supportsCorrelatedSubqueries() {
        return false;
    }

    public boolean supportsCriteria() {
        return true;
    }

    public boolean supportsExistsCriteria() {
        return true;
    }

    /**
     * Left and right outer joins are reported by supportsOuterJoins, but a full outer join is not.
     */
    public boolean supportsFullOuterJoins() {
        return false;
    }

    /**
     * GROUP BY is reported with plain columns only. A function there is not evaluated by the
     * source.
     */
    public boolean supportsFunctionsInGroupBy() {
        return false;
    }

    public boolean supportsInCriteria() {
        return true;
    }

    public boolean supportsInCriteriaSubquery() {
        return true;
    }

    public boolean supportsInlineViews() {
        return true;
    }

    public boolean supportsIsNullCriteria() {
        return true;
    }

    public boolean supportsJoins() {
        return true;
    }

    public boolean supportsLikeCriteria() {
        return true;
    }

    public boolean supportsLikeCriteriaEscapeCharacter() {
        return true;
    }

    public boolean supportsNotCriteria() {
        return true;
    }

    public boolean supportsOrCriteria() {
        return true;
    }

    public boolean supportsOrderBy() {
        return true;
    }

    public boolean supportsOrderByInInlineViews() {
        return true;
    }

    public boolean supportsOuterJoins() {
        return true;
    }

    public boolean supportsQuantifiedCompareCriteria() {
        return true;
    }

    public boolean supportsQuantifiedCompareCriteriaAll() {
        return true;
    }

    public boolean supportsQuantifiedCompareCriteriaSome() {
        return true;
    }

    /**
     * A row limit is reported, but a row offset is not (supportsRowOffset), so only a limit
     * without a starting row is claimed.
     */
    public boolean supportsRowLimit() {
        return true;
    }

    public boolean supportsRowOffset() {
        return false;
    }

    public boolean supportsScalarFunctions() {
        return true;
    }

    public boolean supportsScalarSubqueries() {
        return true;
    }

    public boolean supportsSearchedCaseExpressions() {
        return true;
    }

    public boolean supportsSelectDistinct() {
        return true;
    }

    public boolean supportsSelectLiterals() {
        return true;
    }

    public boolean supportsSelfJoins() {
        return true;
    }

    public boolean supportsUnionOrderBy() {
        return true;
    }

    public boolean supportsUnions() {
        return true;
    }
}

/*
 * Rejects a grouping query whose SELECT or HAVING clause uses an element, outside any aggregate,
 * that its GROUP BY does not list.
 */
package com.brabelia.query.resolver.util;

import java.util.Iterator;
import java.util.List;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.AggregateSymbol;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.util.ElementCollector;

/**
 * Checks the grouping of a query: when it groups (GROUP BY or an aggregate), each element that the
 * SELECT and HAVING clauses use outside an aggregate is one that it groups by.
 */
public class ConstraintResolver {

    private ConstraintResolver() {
    }

    public static void resolveConstraints(LanguageObject selectOrQuery, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        // Anything but a Query, such as a lone SELECT clause, passes unchecked.
        if (!(selectOrQuery instanceof Query)) {
            return;
        }
        Query query = (Query)selectOrQuery;
        // Null stands for no GROUP BY clause.
        List grouped = query.getGroupBy() == null ? null : ElementCollector.getElements(query.getGroupBy(), false);
        // Only the SELECT clause is searched for aggregates here, so a query without GROUP BY
        // whose aggregates are only in HAVING skips the check.
        if (grouped == null && !hasAggregate(query.getSelect())) {
            return;
        }
        // Example: SELECT a, COUNT(b) with no GROUP BY finds an aggregate, then fails on a, since
        // grouped is null.
        checkGrouped(query.getSelect(), grouped);
        checkGrouped(query.getHaving(), grouped);
    }

    /**
     * Searches the children depth first and stops at the first aggregate found.
     */
    private static boolean hasAggregate(Object obj) {
        if (obj instanceof AggregateSymbol) {
            return true;
        }
        if (obj instanceof LanguageObject) {
            for (Iterator i = PreOrderNavigator.getChildren((LanguageObject)obj, false).iterator(); i.hasNext();) {
                if (hasAggregate(i.next())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void checkGrouped(Object obj, List grouped) throws QueryResolverException {
        // An aggregate's arguments are not checked, so COUNT(b) passes even when b is not grouped.
        if (obj instanceof AggregateSymbol) {
            return;
        }
        if (obj instanceof ElementSymbol) {
            // Membership goes by the element symbols' equals.
            if (grouped == null || !grouped.contains(obj)) {
                throw ResolverUtil.unresolved(obj, "Resolver.not_grouped", obj); //$NON-NLS-1$
            }
        } else if (obj instanceof LanguageObject) {
            for (Iterator i = PreOrderNavigator.getChildren((LanguageObject)obj, false).iterator(); i.hasNext();) {
                checkGrouped(i.next(), grouped);
            }
        }
    }
}

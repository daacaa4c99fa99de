/*
 * Records the objects that hold subqueries: FROM-clause subqueries, IN, EXISTS and quantified
 * comparison predicates, and scalar subqueries. The holders are recorded as the preorder navigator
 * meets them, not the inner commands themselves. Callers get the holder objects, in visit order.
 */
package com.brabelia.query.sql.util;

import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.ExistsCriteria;
import com.brabelia.query.sql.lang.SubqueryCompareCriteria;
import com.brabelia.query.sql.lang.SubqueryFromClause;
import com.brabelia.query.sql.lang.SubquerySetCriteria;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.ScalarSubquery;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the language objects that hold subqueries: subquery FROM items, IN, EXISTS and
 * quantified comparison subqueries, and scalar subqueries.
 */
public class SubqueryCollector extends LanguageVisitor {

    /**
     * This list is filled in visit order, and the same object is not checked for twice.
     */
    private final List containers = new ArrayList();

    public void visit(SubqueryFromClause obj) {
        containers.add(obj);
    }

    public void visit(SubquerySetCriteria obj) {
        containers.add(obj);
    }

    public void visit(ExistsCriteria obj) {
        containers.add(obj);
    }

    public void visit(SubqueryCompareCriteria obj) {
        containers.add(obj);
    }

    public void visit(ScalarSubquery obj) {
        containers.add(obj);
    }

    /**
     * @param deep also those in the subqueries themselves
     */
    public static List getSubqueries(LanguageObject obj, boolean deep) {
        // A new collector is made on each call, so lists from separate calls never mix.
        SubqueryCollector collector = new SubqueryCollector();
        // For WHERE x IN (SELECT ... WHERE EXISTS (...)), deep false returns only the IN, and deep
        // true also returns the nested EXISTS.
        PreOrderNavigator.doVisit(obj, collector, deep);
        return collector.containers;
    }
}

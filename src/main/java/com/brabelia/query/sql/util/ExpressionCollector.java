package com.brabelia.query.sql.util;

import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.visitor.ExpressionMappingVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the expressions that the predicates of a criteria compare (the operands, not their
 * parts).
 */
public class ExpressionCollector extends ExpressionMappingVisitor {

    private final List expressions = new ArrayList();

    private ExpressionCollector() {
        super(null);
    }

    public Expression replaceExpression(Expression expression) {
        if (expression != null) {
            expressions.add(expression);
        }
        return expression;
    }

    /**
     * The operands of the predicates of the object.
     * @param deep also in subqueries
     */
    public static List getExpressions(LanguageObject obj, boolean deep) {
        final ExpressionCollector collector = new ExpressionCollector() {
            // operands only: nested parts of functions and CASE are not collected
            public void visit(com.brabelia.query.sql.symbol.Function f) {
            }
            public void visit(com.brabelia.query.sql.symbol.CaseExpression c) {
            }
            public void visit(com.brabelia.query.sql.symbol.SearchedCaseExpression c) {
            }
            public void visit(com.brabelia.query.sql.symbol.ExpressionSymbol e) {
            }
            public void visit(com.brabelia.query.sql.lang.Limit l) {
            }
        };
        PreOrderNavigator.doVisit(obj, collector, deep);
        return collector.expressions;
    }
}

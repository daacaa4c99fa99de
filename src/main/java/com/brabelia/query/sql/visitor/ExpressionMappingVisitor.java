/*
 * Rewrites a language object in place. Each visit method reads an expression slot, passes it
 * through replaceExpression and writes the result back through the matching setter. Slots that
 * hold several expressions (IN values, CASE WHEN and THEN) are rebuilt as new lists of the same
 * length and order. Subclasses change the rule by overriding replaceExpression; every visit method
 * goes through it. mapExpressions hands the visitor to PreOrderNavigator, which issues these visit
 * calls for the object and the objects it contains.
 */
package com.brabelia.query.sql.visitor;

import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.BetweenCriteria;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.InCriteria;
import com.brabelia.query.sql.lang.IsNullCriteria;
import com.brabelia.query.sql.lang.LikeCriteria;
import com.brabelia.query.sql.lang.Limit;
import com.brabelia.query.sql.lang.SubqueryCompareCriteria;
import com.brabelia.query.sql.lang.SubquerySetCriteria;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.CaseExpression;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.symbol.SearchedCaseExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Replaces the expressions held by criteria, functions, CASE and expression symbols: each is
 * replaced by {@link #replaceExpression(Expression)}, by default the value that the symbol map
 * gives for it, or itself.
 */
public class ExpressionMappingVisitor extends LanguageVisitor {

    /**
     * Keys are looked up with the map's own equality, so an expression matches any key equal to
     * it. A null map turns every lookup into a no-op.
     */
    private Map symbolMap;

    public ExpressionMappingVisitor(Map symbolMap) {
        this.symbolMap = symbolMap;
    }

    public Map getSymbolMap() {
        return this.symbolMap;
    }

    public Expression replaceExpression(Expression expression) {
        // The incoming expression is returned unchanged if the map is null, the expression is
        // null, or the map gives no value for it. For example, with {a -> b}, a becomes b and c
        // stays c; an absent LIMIT offset (null) stays null.
        if (symbolMap != null && expression != null) {
            Expression mapped = (Expression)symbolMap.get(expression);
            if (mapped != null) {
                return mapped;
            }
        }
        return expression;
    }

    /**
     * Builds a new list rather than editing the old one. Each element is cast to Expression, so a
     * non-expression element throws ClassCastException. An empty input gives an empty list.
     */
    private List replaceList(Collection expressions) {
        List result = new ArrayList(expressions.size());
        for (Iterator i = expressions.iterator(); i.hasNext();) {
            result.add(replaceExpression((Expression)i.next()));
        }
        return result;
    }

    public void visit(CompareCriteria obj) {
        obj.setLeftExpression(replaceExpression(obj.getLeftExpression()));
        obj.setRightExpression(replaceExpression(obj.getRightExpression()));
    }

    public void visit(BetweenCriteria obj) {
        obj.setExpression(replaceExpression(obj.getExpression()));
        obj.setLowerExpression(replaceExpression(obj.getLowerExpression()));
        obj.setUpperExpression(replaceExpression(obj.getUpperExpression()));
    }

    public void visit(InCriteria obj) {
        obj.setExpression(replaceExpression(obj.getExpression()));
        obj.setValues(replaceList(obj.getValues()));
    }

    public void visit(LikeCriteria obj) {
        obj.setLeftExpression(replaceExpression(obj.getLeftExpression()));
        obj.setRightExpression(replaceExpression(obj.getRightExpression()));
    }

    public void visit(IsNullCriteria obj) {
        obj.setExpression(replaceExpression(obj.getExpression()));
    }

    public void visit(SubquerySetCriteria obj) {
        obj.setExpression(replaceExpression(obj.getExpression()));
    }

    public void visit(SubqueryCompareCriteria obj) {
        obj.setLeftExpression(replaceExpression(obj.getLeftExpression()));
    }

    public void visit(Function obj) {
        Expression[] args = obj.getArgs();
        for (int i = 0; i < args.length; i++) {
            // The replacement is stored straight into the array that getArgs returned; no setter
            // is called.
            args[i] = replaceExpression(args[i]);
        }
    }

    public void visit(ExpressionSymbol obj) {
        obj.setExpression(replaceExpression(obj.getExpression()));
    }

    public void visit(CaseExpression obj) {
        obj.setExpression(replaceExpression(obj.getExpression()));
        // The WHEN and THEN lists are both mapped and set together, so they keep the same length
        // and their pairing by index.
        obj.setWhen(replaceList(obj.getWhen()), replaceList(obj.getThen()));
        obj.setElseExpression(replaceExpression(obj.getElseExpression()));
    }

    public void visit(SearchedCaseExpression obj) {
        // Only the THEN values are mapped here; the WHEN criteria list is passed back exactly as
        // it was read.
        obj.setWhen(obj.getWhen(), replaceList(obj.getThen()));
        obj.setElseExpression(replaceExpression(obj.getElseExpression()));
    }

    public void visit(Limit obj) {
        // Offset and row limit are mapped independently; a null offset stays null.
        obj.setOffset(replaceExpression(obj.getOffset()));
        obj.setRowLimit(replaceExpression(obj.getRowLimit()));
    }

    /**
     * Replaces the expressions in the object and everything in it (not in subqueries).
     */
    public static void mapExpressions(LanguageObject obj, ExpressionMappingVisitor visitor) {
        PreOrderNavigator.doVisit(obj, visitor, false);
    }
}

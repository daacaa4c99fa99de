/*
 * Stores the three operands of a range test and whether it is negated. The setters replace
 * operands in place, while negation is fixed at construction.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.Expression;

/**
 * expression [NOT] BETWEEN lower AND upper
 */
public class BetweenCriteria extends PredicateCriteria {

    private Expression expression;
    private Expression lowerExpression;
    private Expression upperExpression;
    /**
     * Has no setter: to flip it, build a new criteria.
     */
    private boolean negated;

    public BetweenCriteria(Expression expression, Expression lowerExpression, Expression upperExpression, boolean negated) {
        this.expression = expression;
        this.lowerExpression = lowerExpression;
        this.upperExpression = upperExpression;
        this.negated = negated;
    }

    public Expression getExpression() {
        return this.expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getLowerExpression() {
        return this.lowerExpression;
    }

    public void setLowerExpression(Expression lowerExpression) {
        this.lowerExpression = lowerExpression;
    }

    public Expression getUpperExpression() {
        return this.upperExpression;
    }

    public void setUpperExpression(Expression upperExpression) {
        this.upperExpression = upperExpression;
    }

    public boolean isNegated() {
        return this.negated;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Deep-copies all three operands, so each must be non-null, or clone throws
     * NullPointerException. The copy shares no expression objects with this one, so rewriting one
     * tree leaves the other as it was.
     */
    public Object clone() {
        return new BetweenCriteria((Expression)expression.clone(), (Expression)lowerExpression.clone(), (Expression)upperExpression.clone(), negated);
    }
}

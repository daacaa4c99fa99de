/*
 * Represents a null test of one expression; negated true means IS NOT NULL, false means IS NULL.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.Expression;

/**
 * expression IS [NOT] NULL
 */
public class IsNullCriteria extends PredicateCriteria {

    private Expression expression;
    private boolean negated;

    public IsNullCriteria(Expression expression, boolean negated) {
        this.expression = expression;
        this.negated = negated;
    }

    public Expression getExpression() {
        return this.expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public boolean isNegated() {
        return this.negated;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // The expression is cloned without a null check, so a copy requires one to be set; the
        // negation flag is copied as is.
        return new IsNullCriteria((Expression)expression.clone(), negated);
    }
}

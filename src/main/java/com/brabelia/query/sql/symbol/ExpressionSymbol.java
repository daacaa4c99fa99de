/*
 * Wraps an expression as a named select-list column; type, equality and hash all come from the
 * wrapped expression, and a null expression gives a null type.
 */
package com.brabelia.query.sql.symbol;

import com.brabelia.query.sql.LanguageVisitor;

/**
 * A select-list column computed by an expression; the name is generated (expr, expr1, ...) or
 * given by an alias.
 */
public class ExpressionSymbol extends SingleElementSymbol {

    private Expression expression;

    public ExpressionSymbol(String name, Expression expression) {
        super(name);
        this.expression = expression;
    }

    public Expression getExpression() {
        return this.expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public Class getType() {
        return expression == null ? null : expression.getType();
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public boolean equals(Object obj) {
        // Equality ignores the name and needs the exact same class, so an ExpressionSymbol never
        // equals an AggregateSymbol over the same expression; two null expressions count as equal.
        if (!(obj instanceof ExpressionSymbol) || obj.getClass() != getClass()) {
            return false;
        }
        Expression other = ((ExpressionSymbol)obj).expression;
        return expression == null ? other == null : expression.equals(other);
    }

    public int hashCode() {
        return expression == null ? 0 : expression.hashCode();
    }

    public Object clone() {
        return new ExpressionSymbol(getName(), expression == null ? null : (Expression)expression.clone());
    }
}

/*
 * Represents a LIKE test of a left expression against a pattern expression, with an escape
 * character and a negation flag fixed at construction. Both expressions and the escape character
 * can be replaced later.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.Expression;

/**
 * left [NOT] LIKE pattern [ESCAPE 'c']; escape character 0 means none.
 */
public class LikeCriteria extends PredicateCriteria {

    private Expression leftExpression;
    /**
     * The pattern side is typed as Expression, so it need not be a literal.
     */
    private Expression rightExpression;
    private char escapeChar;
    private boolean negated;

    public LikeCriteria(Expression leftExpression, Expression rightExpression, char escapeChar, boolean negated) {
        this.leftExpression = leftExpression;
        this.rightExpression = rightExpression;
        this.escapeChar = escapeChar;
        this.negated = negated;
    }

    public Expression getLeftExpression() {
        return this.leftExpression;
    }

    public void setLeftExpression(Expression leftExpression) {
        this.leftExpression = leftExpression;
    }

    public Expression getRightExpression() {
        return this.rightExpression;
    }

    public void setRightExpression(Expression rightExpression) {
        this.rightExpression = rightExpression;
    }

    public char getEscapeChar() {
        return this.escapeChar;
    }

    public void setEscapeChar(char escapeChar) {
        this.escapeChar = escapeChar;
    }

    public boolean isNegated() {
        return this.negated;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // Both expressions are cloned with no null check, so a copy requires both to be set; the
        // escape character and negation are primitives and copy by value.
        return new LikeCriteria((Expression)leftExpression.clone(), (Expression)rightExpression.clone(), escapeChar, negated);
    }
}

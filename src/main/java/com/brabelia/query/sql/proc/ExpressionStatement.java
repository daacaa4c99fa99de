/*
 * Wraps the one expression of an ERROR statement so visitors and cloning can reach it;
 * setExpression replaces that expression in place.
 */
package com.brabelia.query.sql.proc;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.Expression;

/**
 * ERROR expression: stops the procedure with the value of the expression as the message.
 */
public class ExpressionStatement extends Statement {

    private Expression expression;

    public ExpressionStatement(Expression expression) {
        this.expression = expression;
    }

    public int getType() {
        return TYPE_ERROR;
    }

    public Expression getExpression() {
        return this.expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // Cloning needs a non-null expression; the copy gets its own expression tree.
        return new ExpressionStatement((Expression)expression.clone());
    }
}

/*
 * Represents an IN or NOT IN test of one expression against a subquery's rows, with the negated
 * flag telling the two apart.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.Expression;

/**
 * expression [NOT] IN (subquery)
 */
public class SubquerySetCriteria extends PredicateCriteria {

    private Expression expression;
    private Command command;
    private boolean negated;

    /**
     * Leaves expression and command null, so both setters must run before clone, which
     * dereferences them.
     */
    public SubquerySetCriteria() {
    }

    public SubquerySetCriteria(Expression expression, Command command, boolean negated) {
        this.expression = expression;
        this.command = command;
        this.negated = negated;
    }

    public Expression getExpression() {
        return this.expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public Command getCommand() {
        return this.command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public boolean isNegated() {
        return this.negated;
    }

    public void setNegated(boolean negated) {
        this.negated = negated;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // Deep copy of expression and subquery; the negated flag is copied, so NOT IN stays NOT
        // IN.
        return new SubquerySetCriteria((Expression)expression.clone(), (Command)command.clone(), negated);
    }
}

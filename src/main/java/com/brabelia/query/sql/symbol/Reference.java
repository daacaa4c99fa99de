package com.brabelia.query.sql.symbol;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.visitor.SQLStringVisitor;

/**
 * A parameter reference (?) numbered from 0 in the order of the command text. Its value is set
 * as an expression (a constant) before the command is run.
 */
public class Reference implements Expression {

    private int index;
    private Expression expression;
    /** the element that the reference stands for, if any */
    private Expression target;

    public Reference(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    public Expression getExpression() {
        return this.expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getTarget() {
        return this.target;
    }

    public void setTarget(Expression target) {
        this.target = target;
    }

    public Class getType() {
        return expression == null ? null : expression.getType();
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public boolean equals(Object obj) {
        return obj instanceof Reference && ((Reference)obj).index == index;
    }

    public int hashCode() {
        return index;
    }

    public Object clone() {
        Reference copy = new Reference(index);
        copy.expression = expression;
        copy.target = target;
        return copy;
    }

    public String toString() {
        return SQLStringVisitor.getSQLString(this);
    }
}

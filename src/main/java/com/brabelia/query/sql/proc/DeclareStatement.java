/*
 * Holds a DECLARE statement of a procedure: the variable and optional initial expression go to the
 * assignment base class, and the declared type is kept as the plain string it was given.
 */
package com.brabelia.query.sql.proc;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;

/**
 * DECLARE type variable [= expression]
 */
public class DeclareStatement extends AssignmentStatement {

    private String variableType;

    public DeclareStatement(ElementSymbol variable, String variableType, Expression expression) {
        super(variable, expression);
        this.variableType = variableType;
    }

    public int getType() {
        return TYPE_DECLARE;
    }

    public String getVariableType() {
        return this.variableType;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // An initial value is optional, so a null expression is copied as null rather than cloned.
        return new DeclareStatement((ElementSymbol)getVariable().clone(), variableType, getExpression() == null ? null : (Expression)getExpression().clone());
    }
}

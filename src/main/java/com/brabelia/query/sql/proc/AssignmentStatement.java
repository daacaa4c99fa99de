package com.brabelia.query.sql.proc;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.ScalarSubquery;

/**
 * variable = expression; the value may be a scalar subquery: variable = (SELECT ...).
 */
public class AssignmentStatement extends Statement {

    private ElementSymbol variable;
    private Expression expression;

    public AssignmentStatement(ElementSymbol variable, Expression expression) {
        this.variable = variable;
        this.expression = expression;
    }

    public int getType() {
        return TYPE_ASSIGNMENT;
    }

    public ElementSymbol getVariable() {
        return this.variable;
    }

    public Expression getExpression() {
        return this.expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    /** True when the value is given by a command (a scalar subquery). */
    public boolean hasCommand() {
        return expression instanceof ScalarSubquery;
    }

    public Command getCommand() {
        return hasCommand() ? ((ScalarSubquery)expression).getCommand() : null;
    }

    /**
     * True when the value is a command that fills a temporary group (SELECT ... INTO #group).
     */
    public boolean isGroupReference() {
        return getGroup() != null;
    }

    /** The temporary group that the value's command fills, or null. */
    public Object getGroup() {
        return CommandStatement.getTempIntoGroup(getCommand());
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        return new AssignmentStatement((ElementSymbol)variable.clone(), expression == null ? null : (Expression)expression.clone());
    }
}

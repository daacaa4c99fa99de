/*
 * Wraps a subquery command as an expression; type, equality and hash all come from the command,
 * and the type is that of its first projected symbol.
 */
package com.brabelia.query.sql.symbol;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.visitor.SQLStringVisitor;

/**
 * A subquery used as a value: (SELECT one column ...).
 */
public class ScalarSubquery implements Expression {

    private Command command;

    public ScalarSubquery(Command command) {
        this.command = command;
    }

    public Command getCommand() {
        return this.command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public Class getType() {
        // Needs a command with at least one projected symbol, e.g. SELECT a FROM g gives the type
        // of a.
        return ((SingleElementSymbol)command.getProjectedSymbols().get(0)).getType();
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public boolean equals(Object obj) {
        return obj instanceof ScalarSubquery && command.equals(((ScalarSubquery)obj).command);
    }

    public int hashCode() {
        return command.hashCode();
    }

    public Object clone() {
        // The copy gets its own clone of the command.
        return new ScalarSubquery((Command)command.clone());
    }

    public String toString() {
        return SQLStringVisitor.getSQLString(this);
    }
}

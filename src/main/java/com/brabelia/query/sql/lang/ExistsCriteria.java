/*
 * Represents an EXISTS or NOT EXISTS test over a subquery command; the negation is fixed at
 * construction, while the command can be swapped.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;

/**
 * [NOT] EXISTS (subquery)
 */
public class ExistsCriteria extends PredicateCriteria {

    private Command command;
    private boolean negated;

    public ExistsCriteria(Command command, boolean negated) {
        this.command = command;
        this.negated = negated;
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

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // Clones the subquery, so the copy shares no command with this one; the negation flag is
        // copied as is.
        return new ExistsCriteria((Command)command.clone(), negated);
    }
}

/*
 * Represents a subquery used as a FROM item, keeping the inner command and the group symbol that
 * names its result; collectGroups reports only that name, not groups inside the subquery.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.GroupSymbol;

import java.util.Collection;

/**
 * A FROM item over a subquery: (command) AS name.
 */
public class SubqueryFromClause extends SelectItem {

    private GroupSymbol groupSymbol;
    private Command command;

    public SubqueryFromClause(String name, Command command) {
        this.groupSymbol = new GroupSymbol(name);
        this.command = command;
    }

    public String getName() {
        return groupSymbol.getName();
    }

    public GroupSymbol getGroupSymbol() {
        return this.groupSymbol;
    }

    public Command getCommand() {
        return this.command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public void collectGroups(Collection groups) {
        groups.add(groupSymbol);
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        SubqueryFromClause copy = new SubqueryFromClause(getName(), (Command)command.clone());
        // The group built by the constructor from the name alone is swapped for a clone of this
        // clause's symbol, so the copy keeps what the symbol held beyond its name.
        copy.groupSymbol = (GroupSymbol)groupSymbol.clone();
        copy.setOptional(isOptional());
        return copy;
    }
}

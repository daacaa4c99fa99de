package com.brabelia.query.sql.proc;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.symbol.GroupSymbol;

/**
 * A command run as a statement.
 */
public class CommandStatement extends Statement {

    private Command command;

    public CommandStatement(Command command) {
        this.command = command;
    }

    public int getType() {
        return TYPE_COMMAND;
    }

    public Command getCommand() {
        return this.command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    /**
     * The temporary group that the statement fills (SELECT ... INTO #group), else null: such a
     * statement may be left out when no command of the procedure reads the group.
     */
    public Object getGroup() {
        return getTempIntoGroup(command);
    }

    static GroupSymbol getTempIntoGroup(Command command) {
        if (command instanceof Query && ((Query)command).getInto() != null && ((Query)command).getInto().getGroup().isTempGroupSymbol()) {
            return ((Query)command).getInto().getGroup();
        }
        return null;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        return new CommandStatement((Command)command.clone());
    }
}

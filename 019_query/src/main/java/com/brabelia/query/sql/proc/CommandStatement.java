package com.brabelia.query.sql.proc;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.Delete;
import com.brabelia.query.sql.lang.Insert;
import com.brabelia.query.sql.lang.Update;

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

    /** The group that an INSERT, UPDATE or DELETE changes; null for other commands. */
    public Object getGroup() {
        switch (command.getType()) {
            case Command.TYPE_INSERT: return ((Insert)command).getGroup();
            case Command.TYPE_UPDATE: return ((Update)command).getGroup();
            case Command.TYPE_DELETE: return ((Delete)command).getGroup();
            default: return null;
        }
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        return new CommandStatement((Command)command.clone());
    }
}

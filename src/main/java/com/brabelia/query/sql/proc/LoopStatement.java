/*
 * Holds a LOOP statement: the query whose rows drive the loop, the cursor name the block uses to
 * read each row, and the block. The command and block can be replaced, while the cursor name is
 * fixed at construction.
 */
package com.brabelia.query.sql.proc;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Command;

/**
 * LOOP ON (query) AS cursor block: runs the block once per row, the row's values read as
 * cursor.element.
 */
public class LoopStatement extends Statement {

    private Command command;
    private String cursorName;
    private Block block;

    public LoopStatement(Command command, String cursorName, Block block) {
        this.command = command;
        this.cursorName = cursorName;
        this.block = block;
    }

    public int getType() {
        return TYPE_LOOP;
    }

    public Command getCommand() {
        return this.command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public String getCursorName() {
        return this.cursorName;
    }

    public Block getBlock() {
        return this.block;
    }

    public void setBlock(Block block) {
        this.block = block;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // Command and block are deep-copied while the cursor name string is shared; command and
        // block must be non-null.
        return new LoopStatement((Command)command.clone(), cursorName, (Block)block.clone());
    }
}

/*
 * Holds a WHILE statement of a procedure: the loop condition and the block it guards, both
 * replaceable through setters.
 */
package com.brabelia.query.sql.proc;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Criteria;

/**
 * WHILE (condition) block
 */
public class WhileStatement extends Statement {

    private Criteria condition;
    private Block block;

    public WhileStatement(Criteria condition, Block block) {
        this.condition = condition;
        this.block = block;
    }

    public int getType() {
        return TYPE_WHILE;
    }

    public Criteria getCondition() {
        return this.condition;
    }

    public void setCondition(Criteria condition) {
        this.condition = condition;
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
        // Condition and block are both cloned, so the copy shares no tree with the original;
        // neither may be null.
        return new WhileStatement((Criteria)condition.clone(), (Block)block.clone());
    }
}

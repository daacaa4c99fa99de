/*
 * Holds an IF statement of a procedure: a condition, the block run when it holds and an optional
 * ELSE block. A null else block means there is no ELSE clause, and each part can be replaced
 * through its setter.
 */
package com.brabelia.query.sql.proc;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Criteria;

/**
 * IF (condition) block [ELSE block]
 */
public class IfStatement extends Statement {

    private Criteria condition;
    private Block ifBlock;
    /**
     * Null when the statement has no ELSE clause; hasElseBlock tests exactly this.
     */
    private Block elseBlock;

    public IfStatement(Criteria condition, Block ifBlock, Block elseBlock) {
        this.condition = condition;
        this.ifBlock = ifBlock;
        this.elseBlock = elseBlock;
    }

    public int getType() {
        return TYPE_IF;
    }

    public Criteria getCondition() {
        return this.condition;
    }

    public void setCondition(Criteria condition) {
        this.condition = condition;
    }

    public Block getIfBlock() {
        return this.ifBlock;
    }

    public void setIfBlock(Block ifBlock) {
        this.ifBlock = ifBlock;
    }

    public boolean hasElseBlock() {
        return elseBlock != null;
    }

    public Block getElseBlock() {
        return this.elseBlock;
    }

    public void setElseBlock(Block elseBlock) {
        this.elseBlock = elseBlock;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // Condition and IF block must be non-null to clone; the else block is copied only when
        // present, so hasElseBlock answers the same on the copy.
        return new IfStatement((Criteria)condition.clone(), (Block)ifBlock.clone(), elseBlock == null ? null : (Block)elseBlock.clone());
    }
}

package com.brabelia.query.sql.proc;

import com.brabelia.query.sql.LanguageVisitor;

/**
 * BREAK (leave the innermost loop) or CONTINUE (start its next round).
 */
public class BreakStatement extends Statement {

    private boolean isContinue;

    public BreakStatement(boolean isContinue) {
        this.isContinue = isContinue;
    }

    public int getType() {
        return isContinue ? TYPE_CONTINUE : TYPE_BREAK;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        return new BreakStatement(isContinue);
    }
}

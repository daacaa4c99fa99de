/*
 * Holds the LIMIT clause as two expressions, a row count and an optional offset, which
 * QueryCommand attaches to a query or set query.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.Expression;

/**
 * LIMIT [offset,] rowLimit
 */
public class Limit extends Clause {

    private Expression offset;
    private Expression rowLimit;

    public Limit(Expression offset, Expression rowLimit) {
        this.offset = offset;
        this.rowLimit = rowLimit;
    }

    /** The rows to skip, or null. */
    public Expression getOffset() {
        return this.offset;
    }

    public void setOffset(Expression offset) {
        this.offset = offset;
    }

    public Expression getRowLimit() {
        return this.rowLimit;
    }

    public void setRowLimit(Expression rowLimit) {
        this.rowLimit = rowLimit;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // offset stays null when absent, but rowLimit is cloned directly, so a copy requires it to
        // be set.
        return new Limit(offset == null ? null : (Expression)offset.clone(), (Expression)rowLimit.clone());
    }
}

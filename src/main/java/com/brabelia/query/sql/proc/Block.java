/*
 * Holds the ordered statements of a BEGIN ... END body; the list is live, so callers and
 * addStatement change the block in place.
 */
package com.brabelia.query.sql.proc;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Clause;

import java.util.ArrayList;
import java.util.List;

/**
 * BEGIN statement; ... END
 */
public class Block extends Clause {

    private List statements = new ArrayList();

    public Block() {
    }

    public Block(List statements) {
        // The list passed in is kept, not copied, so addStatement appends to the caller's list,
        // which must accept adds.
        this.statements = statements;
    }

    /** The statements, a live list. */
    public List getStatements() {
        return this.statements;
    }

    public void setStatements(List statements) {
        this.statements = statements;
    }

    public void addStatement(Statement statement) {
        statements.add(statement);
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        return new Block(cloneList(statements));
    }
}

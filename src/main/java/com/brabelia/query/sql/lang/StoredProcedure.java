/*
 * Models an EXEC of a named procedure: the parameter expressions, a result-column list filled in
 * later through setProjectedSymbols, and a group symbol naming the result set, built on first
 * request from the procedure name unless one was set.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.GroupSymbol;

import java.util.ArrayList;
import java.util.List;

/**
 * EXEC procedure(value, ...): the input values in order. Its result columns are set by the
 * resolver.
 */
public class StoredProcedure extends Command {

    private String procedureName;
    private List parameters = new ArrayList();
    private List resultSymbols = new ArrayList();
    private GroupSymbol group;

    /**
     * The given parameter list is kept, not copied, so getParameters and any walker see later
     * changes to it; it must be non-null for clone to work.
     */
    public StoredProcedure(String procedureName, List parameters) {
        this.procedureName = procedureName;
        this.parameters = parameters;
    }

    public int getType() {
        return TYPE_STORED_PROCEDURE;
    }

    public String getProcedureName() {
        return this.procedureName;
    }

    /** The input values (expressions), a live list. */
    public List getParameters() {
        return this.parameters;
    }

    /** The group that stands for the procedure's result set. */
    public GroupSymbol getGroup() {
        // Built lazily: until setGroup is called, the first call makes a group named after the
        // procedure and later calls return that same object.
        if (group == null) {
            group = new GroupSymbol(procedureName);
        }
        return this.group;
    }

    public void setGroup(GroupSymbol group) {
        this.group = group;
    }

    public List getProjectedSymbols() {
        return resultSymbols;
    }

    public void setProjectedSymbols(List resultSymbols) {
        this.resultSymbols = resultSymbols;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        List params = new ArrayList(parameters.size());
        for (int i = 0; i < parameters.size(); i++) {
            params.add(((Expression)parameters.get(i)).clone());
        }
        StoredProcedure copy = new StoredProcedure(procedureName, params);
        // Only the list is new; the result symbols themselves are shared with the original.
        copy.resultSymbols = new ArrayList(resultSymbols);
        copy.group = group == null ? null : (GroupSymbol)group.clone();
        copyMetadataState(copy);
        return copy;
    }
}

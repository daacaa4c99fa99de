/*
 * Represents an INSERT whose rows come either from value expressions or from a QueryCommand set
 * after construction. The constructor stores the given lists by reference, and clone rebuilds
 * every part so the copy shares no list or symbol with the original.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.GroupSymbol;

import java.util.ArrayList;
import java.util.List;

/**
 * INSERT INTO group [(element, ...)] VALUES (value, ...) | query
 */
public class Insert extends Command {

    private GroupSymbol group;
    private List variables = new ArrayList();
    private List values = new ArrayList();
    /**
     * Null unless a query supplies the rows; it is not a constructor argument and is set only
     * through setQueryExpression.
     */
    private QueryCommand queryExpression;

    public Insert(GroupSymbol group, List variables, List values) {
        this.group = group;
        this.variables = variables;
        this.values = values;
    }

    public int getType() {
        return TYPE_INSERT;
    }

    public GroupSymbol getGroup() {
        return this.group;
    }

    public void setGroup(GroupSymbol group) {
        this.group = group;
    }

    /** The target elements. */
    public List getVariables() {
        return this.variables;
    }

    public void setVariables(List variables) {
        this.variables = variables;
    }

    /** The value expressions, empty when the rows come from a query. */
    public List getValues() {
        return this.values;
    }

    public void setValues(List values) {
        this.values = values;
    }

    public QueryCommand getQueryExpression() {
        return this.queryExpression;
    }

    public void setQueryExpression(QueryCommand queryExpression) {
        this.queryExpression = queryExpression;
    }

    public List getProjectedSymbols() {
        return getUpdateCountSymbols();
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // Variables are cast to ElementSymbol and values to Expression before cloning, so other
        // types make clone fail; two variables and two values give two fresh lists of two clones
        // each.
        List vars = new ArrayList(variables.size());
        for (int i = 0; i < variables.size(); i++) {
            vars.add(((ElementSymbol)variables.get(i)).clone());
        }
        List vals = new ArrayList(values.size());
        for (int i = 0; i < values.size(); i++) {
            vals.add(((Expression)values.get(i)).clone());
        }
        Insert copy = new Insert((GroupSymbol)group.clone(), vars, vals);
        // Assigned directly because the constructor has no parameter for it; a null query stays
        // null.
        copy.queryExpression = queryExpression == null ? null : (QueryCommand)queryExpression.clone();
        copyMetadataState(copy);
        return copy;
    }
}

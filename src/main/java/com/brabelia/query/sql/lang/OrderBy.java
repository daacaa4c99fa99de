/*
 * Keeps the ORDER BY symbols and their directions as two parallel lists whose positions must line
 * up; addVariable and addItem append to both together, while the list constructor takes them as
 * given.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.SingleElementSymbol;

import java.util.ArrayList;
import java.util.List;

/**
 * ORDER BY symbol [ASC|DESC], ...: the symbols and, at the same positions, their directions
 * (Boolean, {@link #ASC} or {@link #DESC}).
 */
public class OrderBy extends Clause {

    public static final boolean ASC = true;
    public static final boolean DESC = false;

    private List variables = new ArrayList();
    private List types = new ArrayList();

    public OrderBy() {
    }

    public OrderBy(List variables, List types) {
        this.variables = variables;
        this.types = types;
    }

    public void addVariable(SingleElementSymbol symbol, boolean type) {
        variables.add(symbol);
        // Stored boxed, so types holds Booleans; getOrderType unboxes them, true meaning ASC.
        types.add(Boolean.valueOf(type));
    }

    /** Orders by the element of the name, ascending. */
    public void addItem(String name) {
        addVariable(new ElementSymbol(name), ASC);
    }

    public List getVariables() {
        return this.variables;
    }

    public SingleElementSymbol getVariable(int index) {
        return (SingleElementSymbol)variables.get(index);
    }

    public List getTypes() {
        return this.types;
    }

    public boolean getOrderType(int index) {
        // For example, after addItem("x") getOrderType(0) returns true, that is ascending.
        return ((Boolean)types.get(index)).booleanValue();
    }

    public int getVariableCount() {
        return variables.size();
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // Symbols are cloned; the directions only need a new list, since Boolean values are
        // immutable.
        return new OrderBy(cloneList(variables), new ArrayList(types));
    }
}

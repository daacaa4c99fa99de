package com.brabelia.query.sql.scope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.brabelia.query.sql.symbol.ElementSymbol;

/**
 * The variables that a block of a procedure sees: its own, then those of the enclosing blocks.
 */
public class Scope {

    private List symbols = new ArrayList();
    private Scope parent;

    public void addSymbol(ElementSymbol symbol) {
        symbols.add(symbol);
    }

    public void setParent(Scope parent) {
        this.parent = parent;
    }

    /**
     * @return the variable of the name (any letter case, with or without the VARIABLES. prefix),
     * looked for here and then in the enclosing scopes; or null
     */
    public ElementSymbol getSymbol(String name) {
        for (Iterator i = symbols.iterator(); i.hasNext();) {
            ElementSymbol symbol = (ElementSymbol)i.next();
            if (symbol.getName().equalsIgnoreCase(name) || ("VARIABLES." + symbol.getName()).equalsIgnoreCase(name)) { //$NON-NLS-1$
                return symbol;
            }
        }
        return parent == null ? null : parent.getSymbol(name);
    }
}

/*
 * Keeps the GROUP BY expressions in a list held by reference, so changes to the list returned by
 * getSymbols change the clause itself.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * GROUP BY expression, ...
 */
public class GroupBy extends Clause {

    private List symbols = new ArrayList();

    public GroupBy(List symbols) {
        this.symbols = symbols;
    }

    public List getSymbols() {
        return this.symbols;
    }

    public int getCount() {
        return symbols.size();
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // The copy gets its own list built by cloneList, not this clause's list.
        return new GroupBy(cloneList(symbols));
    }
}

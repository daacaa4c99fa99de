package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.GroupSymbol;

/**
 * INTO group: the group that receives the rows of a query.
 */
public class Into extends Clause {

    private GroupSymbol group;

    public Into(GroupSymbol group) {
        this.group = group;
    }

    public GroupSymbol getGroup() {
        return this.group;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        return new Into((GroupSymbol)group.clone());
    }
}

package com.brabelia.query.sql.symbol;

import com.brabelia.query.sql.LanguageVisitor;

/**
 * The select-list symbol g.* : every element of group g, filled in by the resolver. The name is
 * "g.*".
 */
public class WildcardSymbol extends MultiValueSymbol {

    public WildcardSymbol(String name) {
        super(name);
    }

    /** The group name before ".*". */
    public String getGroupName() {
        return getName().substring(0, getName().length() - 2);
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        WildcardSymbol copy = new WildcardSymbol(getName());
        copyTo(copy);
        return copy;
    }
}

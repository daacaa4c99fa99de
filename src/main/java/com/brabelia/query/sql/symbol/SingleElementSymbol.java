package com.brabelia.query.sql.symbol;

/**
 * A symbol that stands for one column of a select list: an element, an expression or an alias.
 */
public abstract class SingleElementSymbol extends Symbol {

    protected SingleElementSymbol(String name) {
        super(name);
    }

    /**
     * The name after the last dot (the element name without its group).
     */
    public String getShortName() {
        String name = getName();
        int index = name == null ? -1 : name.lastIndexOf('.');
        return index < 0 ? name : name.substring(index + 1);
    }

    public String getShortCanonicalName() {
        String name = getShortName();
        return name == null ? null : name.toUpperCase();
    }
}

/*
 * Pairs an alias name with the select-list symbol it renames; the type comes from the wrapped
 * symbol, and equality needs both the base-class check and equal wrapped symbols.
 */
package com.brabelia.query.sql.symbol;

import com.brabelia.query.sql.LanguageVisitor;

/**
 * A select-list symbol renamed with AS.
 */
public class AliasSymbol extends SingleElementSymbol {

    private SingleElementSymbol symbol;

    public AliasSymbol(String name, SingleElementSymbol symbol) {
        super(name);
        this.symbol = symbol;
    }

    public SingleElementSymbol getSymbol() {
        return this.symbol;
    }

    public void setSymbol(SingleElementSymbol symbol) {
        this.symbol = symbol;
    }

    public Class getType() {
        return symbol.getType();
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public boolean equals(Object obj) {
        return super.equals(obj) && symbol.equals(((AliasSymbol)obj).symbol);
    }

    public Object clone() {
        // The wrapped symbol is deep-copied, so changes to the copy's symbol do not reach the
        // original.
        return new AliasSymbol(getName(), (SingleElementSymbol)symbol.clone());
    }
}

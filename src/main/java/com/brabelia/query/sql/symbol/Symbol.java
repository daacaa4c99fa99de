/*
 * Keeps a symbol's name alongside an upper-case canonical form that setName recomputes on every
 * rename, so the two always agree. Equality and hashing use only the canonical name and the exact
 * runtime class. So "g.e1" and "G.E1" are equal, while symbols of different classes with the same
 * name are not.
 */
package com.brabelia.query.sql.symbol;

import com.brabelia.query.sql.visitor.SQLStringVisitor;

/**
 * A named language object: element, group or select-list symbol. Symbols are equal when their
 * canonical (upper-case) names are equal.
 */
public abstract class Symbol implements Expression {

    private String name;
    private String canonicalName;

    protected Symbol(String name) {
        setName(name);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
        // A null name leaves a null canonical name, so two unnamed symbols of the same class are
        // equal and hash to 0.
        this.canonicalName = name == null ? null : name.toUpperCase();
    }

    public String getCanonicalName() {
        return this.canonicalName;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Using getClass instead of instanceof means a subclass instance never equals a
        // parent-class instance.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        String other = ((Symbol)obj).getCanonicalName();
        return canonicalName == null ? other == null : canonicalName.equals(other);
    }

    public int hashCode() {
        return canonicalName == null ? 0 : canonicalName.hashCode();
    }

    public String toString() {
        return SQLStringVisitor.getSQLString(this);
    }

    public abstract Object clone();
}

package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.util.ReferenceCollector;
import com.brabelia.query.sql.visitor.SQLStringVisitor;

/**
 * Base of the parts of a command (clauses, FROM items and criteria). Two clauses are equal when
 * they print the same SQL and hold the same parameters.
 */
public abstract class Clause implements LanguageObject {

    public boolean equals(Object obj) {
        // and hold the same parameters: each is written "?"
        return this == obj || (obj != null && obj.getClass() == getClass() && toString().equals(obj.toString())
            && ReferenceCollector.getReferences(this).equals(ReferenceCollector.getReferences((Clause)obj)));
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return SQLStringVisitor.getSQLString(this);
    }

    public abstract Object clone();

    protected static java.util.List cloneList(java.util.List list) {
        if (list == null) {
            return null;
        }
        java.util.List copy = new java.util.ArrayList(list.size());
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            copy.add(o instanceof LanguageObject ? ((LanguageObject)o).clone() : o);
        }
        return copy;
    }
}

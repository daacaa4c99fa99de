package com.brabelia.query.sql.lang;

/**
 * A search condition (WHERE, HAVING, ON, CASE WHEN, IF). Two criteria are equal when they print
 * the same SQL.
 */
public abstract class Criteria extends Clause {

    /**
     * Joins two criteria with AND into a new criteria; a null side gives the other one.
     */
    public static Criteria combineCriteria(Criteria primary, Criteria additional) {
        if (primary == null) {
            return additional;
        }
        if (additional == null) {
            return primary;
        }
        java.util.List parts = new java.util.ArrayList();
        parts.add(primary);
        parts.add(additional);
        return new CompoundCriteria(CompoundCriteria.AND, parts);
    }

    /**
     * True when an element of this criteria (or of a subquery in it) refers to a group of an
     * enclosing query.
     */
    public boolean isCorrelated() {
        return !com.brabelia.query.sql.util.ElementCollector.getExternalReferences(this).isEmpty();
    }
}

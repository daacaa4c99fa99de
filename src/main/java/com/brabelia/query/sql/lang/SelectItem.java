package com.brabelia.query.sql.lang;

import java.util.Collection;

/**
 * An item of a FROM clause: a group, a subquery or a join of two items.
 */
public abstract class SelectItem extends Clause {

    private boolean optional;

    /** Adds the groups of this item to the collection. */
    public abstract void collectGroups(Collection groups);

    /** True when the item is marked optional: the planner may leave it out of a join. */
    public boolean isOptional() {
        return this.optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }
}

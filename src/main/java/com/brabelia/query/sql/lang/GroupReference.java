/*
 * Wraps a single group as a FROM item, so FromClause and joins can gather groups uniformly through
 * collectGroups.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.GroupSymbol;

import java.util.Collection;

/**
 * A FROM item of one group: group [AS alias].
 */
public class GroupReference extends SelectItem {

    private GroupSymbol group;

    public GroupReference(GroupSymbol group) {
        this.group = group;
    }

    public GroupSymbol getGroup() {
        return this.group;
    }

    public void setGroup(GroupSymbol group) {
        this.group = group;
    }

    public void collectGroups(Collection groups) {
        // Contributes exactly one group; a JoinPredicate calls this on each of its sides to
        // collect the leaf groups.
        groups.add(group);
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        GroupReference copy = new GroupReference((GroupSymbol)group.clone());
        // The optional flag lives in SelectItem and is not a constructor argument, so it must be
        // copied separately.
        copy.setOptional(isOptional());
        return copy;
    }
}

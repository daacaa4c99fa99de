/*
 * Holds a DELETE statement as a target group and an optional criteria, both replaceable through
 * setters; clone builds a copy with its own group and criteria objects.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.GroupSymbol;

import java.util.List;

/**
 * DELETE FROM group [WHERE criteria]
 */
public class Delete extends Command {

    private GroupSymbol group;
    private Criteria criteria;

    public Delete(GroupSymbol group, Criteria criteria) {
        this.group = group;
        this.criteria = criteria;
    }

    public int getType() {
        return TYPE_DELETE;
    }

    public GroupSymbol getGroup() {
        return this.group;
    }

    public void setGroup(GroupSymbol group) {
        this.group = group;
    }

    public Criteria getCriteria() {
        return this.criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    /**
     * Like Insert, this projects the update-count symbols inherited from Command rather than any
     * columns of the group.
     */
    public List getProjectedSymbols() {
        return getUpdateCountSymbols();
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // The group is cloned without a null check, so a copy needs it set; a null criteria stays
        // null, otherwise the criteria tree is cloned too.
        Delete copy = new Delete((GroupSymbol)group.clone(), criteria == null ? null : (Criteria)criteria.clone());
        copyMetadataState(copy);
        return copy;
    }
}

/*
 * Represents an UPDATE on one group: a list of SET changes, each a CompareCriteria pairing the
 * target element with its new value, plus an optional WHERE criteria. It projects the inherited
 * update-count symbols, not columns of the group.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.GroupSymbol;

import java.util.ArrayList;
import java.util.List;

/**
 * UPDATE group SET element = value, ... [WHERE criteria]. Each change is a
 * {@link CompareCriteria} with the operator = (element on the left, value on the right).
 */
public class Update extends Command {

    private GroupSymbol group;
    private List changes = new ArrayList();
    private Criteria criteria;

    /**
     * The change list is kept, not copied; getChanges hands out this same list.
     */
    public Update(GroupSymbol group, List changes, Criteria criteria) {
        this.group = group;
        this.changes = changes;
        this.criteria = criteria;
    }

    public int getType() {
        return TYPE_UPDATE;
    }

    public GroupSymbol getGroup() {
        return this.group;
    }

    public void setGroup(GroupSymbol group) {
        this.group = group;
    }

    /** The changes, a live list of CompareCriteria. */
    public List getChanges() {
        return this.changes;
    }

    public Criteria getCriteria() {
        return this.criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public List getProjectedSymbols() {
        return getUpdateCountSymbols();
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        List copyChanges = new ArrayList(changes.size());
        for (int i = 0; i < changes.size(); i++) {
            // Each change is cast to CompareCriteria, so a list holding anything else fails here
            // with a ClassCastException.
            copyChanges.add(((CompareCriteria)changes.get(i)).clone());
        }
        // The group must be non-null; a missing WHERE stays null in the copy rather than failing.
        Update copy = new Update((GroupSymbol)group.clone(), copyChanges, criteria == null ? null : (Criteria)criteria.clone());
        copyMetadataState(copy);
        return copy;
    }
}

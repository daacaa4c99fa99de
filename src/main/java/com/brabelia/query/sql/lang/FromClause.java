package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.GroupSymbol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * FROM item, ...: the items are groups, subqueries and joins ({@link SelectItem}).
 */
public class FromClause extends Clause {

    private List clauses = new ArrayList();

    public FromClause() {
    }

    public FromClause(List clauses) {
        this.clauses = clauses;
    }

    /** The FROM items, a live list. */
    public List getClauses() {
        return this.clauses;
    }

    public void setClauses(List clauses) {
        this.clauses = clauses;
    }

    public void addClause(SelectItem clause) {
        clauses.add(clause);
    }

    /** Adds a group as a FROM item of its own. */
    public void addGroup(GroupSymbol group) {
        clauses.add(new GroupReference(group));
    }

    public void addGroups(Collection groups) {
        for (Iterator i = groups.iterator(); i.hasNext();) {
            addGroup((GroupSymbol)i.next());
        }
    }

    /** The groups of all items, in order (a new list). */
    public List getGroups() {
        List groups = new ArrayList();
        for (int i = 0; i < clauses.size(); i++) {
            ((SelectItem)clauses.get(i)).collectGroups(groups);
        }
        return groups;
    }

    /** The ON criteria of all joins of the items (a new list). */
    public List getCriteria() {
        List criteria = new ArrayList();
        for (int i = 0; i < clauses.size(); i++) {
            collectCriteria((SelectItem)clauses.get(i), criteria);
        }
        return criteria;
    }

    private static void collectCriteria(SelectItem item, List criteria) {
        if (item instanceof JoinPredicate) {
            JoinPredicate join = (JoinPredicate)item;
            collectCriteria(join.getLeftClause(), criteria);
            collectCriteria(join.getRightClause(), criteria);
            if (join.getJoinCriteria() != null) {
                criteria.addAll(join.getJoinCriteria());
            }
        }
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        return new FromClause(cloneList(clauses));
    }
}

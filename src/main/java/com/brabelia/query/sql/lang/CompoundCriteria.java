/*
 * Holds any number of criteria under one AND or OR operator in a mutable list. The two-operand
 * constructor builds a binary node, and the list constructors copy the given elements into the
 * node's own list. clone rebuilds the node through a list constructor.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Criteria joined by AND (0) or OR (1).
 */
public class CompoundCriteria extends Criteria {

    public static final int AND = 0;
    public static final int OR = 1;

    private int operator;
    /**
     * getCriteria returns this list itself, and setCriteria swaps in the caller's list without
     * copying, so changes made outside show through.
     */
    private List criteria = new ArrayList();

    /** The criteria of the list joined by AND. */
    public CompoundCriteria(List criteria) {
        this.operator = AND;
        this.criteria.addAll(criteria);
    }

    public CompoundCriteria(int operator, Criteria left, Criteria right) {
        this.operator = operator;
        this.criteria.add(left);
        this.criteria.add(right);
    }

    public CompoundCriteria(int operator, List criteria) {
        this.operator = operator;
        this.criteria.addAll(criteria);
    }

    public int getOperator() {
        return this.operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    /** The parts, a live list. */
    public List getCriteria() {
        return this.criteria;
    }

    public void setCriteria(List criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria(int index) {
        return (Criteria)criteria.get(index);
    }

    public int getCriteriaCount() {
        return criteria.size();
    }

    public void addCriteria(Criteria crit) {
        criteria.add(crit);
    }

    public Criteria getLeftCriteria() {
        return getCriteria(0);
    }

    /**
     * Returns the last entry, not the second: with parts A, B, C it returns C. With an empty list,
     * size minus one is -1 and get throws.
     */
    public Criteria getRightCriteria() {
        return getCriteria(criteria.size() - 1);
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        List copy = new ArrayList(criteria.size());
        for (int i = 0; i < criteria.size(); i++) {
            Criteria crit = getCriteria(i);
            // Null entries stay null in the copy instead of throwing.
            copy.add(crit == null ? null : crit.clone());
        }
        // The list constructor copies these clones into a fresh list, so the clone never shares
        // its list with this node.
        return new CompoundCriteria(operator, copy);
    }
}

/*
 * Builds a binary tree of FROM items: each side is a SelectItem, possibly another JoinPredicate,
 * so nested joins nest these objects. FromClause walks this tree through collectGroups and reads
 * getJoinCriteria on every join.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A FROM item joining two items: left [INNER|LEFT OUTER|RIGHT OUTER|FULL OUTER|CROSS] JOIN right
 * [ON criteria]. The ON criteria are kept as a list of conjuncts (may be null or empty).
 */
public class JoinPredicate extends SelectItem {

    private SelectItem leftClause;
    private SelectItem rightClause;
    /**
     * One of the JoinType constants, which are its only instances, so it can be compared with ==
     * and shared between copies.
     */
    private JoinType joinType;
    private List joinCriteria;

    public JoinPredicate(SelectItem leftClause, SelectItem rightClause, JoinType joinType, List joinCriteria) {
        this.leftClause = leftClause;
        this.rightClause = rightClause;
        this.joinType = joinType;
        this.joinCriteria = joinCriteria;
    }

    public SelectItem getLeftClause() {
        return this.leftClause;
    }

    public void setLeftClause(SelectItem leftClause) {
        this.leftClause = leftClause;
    }

    public SelectItem getRightClause() {
        return this.rightClause;
    }

    public void setRightClause(SelectItem rightClause) {
        this.rightClause = rightClause;
    }

    public JoinType getJoinType() {
        return this.joinType;
    }

    public void setJoinType(JoinType joinType) {
        this.joinType = joinType;
    }

    public List getJoinCriteria() {
        return this.joinCriteria;
    }

    public void setJoinCriteria(List joinCriteria) {
        this.joinCriteria = joinCriteria;
    }

    public void collectGroups(Collection groups) {
        // Left side first, then right, so (A JOIN B) JOIN C yields A, B, C in that order.
        leftClause.collectGroups(groups);
        rightClause.collectGroups(groups);
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // Both sides are cloned and the join type is shared; the cloned criteria go into a new
        // ArrayList so the copy owns its list, while a null list stays null.
        JoinPredicate copy = new JoinPredicate((SelectItem)leftClause.clone(), (SelectItem)rightClause.clone(), joinType,
            joinCriteria == null ? null : new ArrayList(cloneList(joinCriteria)));
        // optional belongs to SelectItem and is not a constructor argument.
        copy.setOptional(isOptional());
        return copy;
    }
}

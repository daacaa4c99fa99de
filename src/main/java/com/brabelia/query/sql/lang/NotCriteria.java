/*
 * Negates one nested criteria; the inner criteria can be replaced through setCriteria.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;

/**
 * NOT (criteria)
 */
public class NotCriteria extends Criteria {

    private Criteria criteria;

    public NotCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return this.criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // Cloning the inner criteria makes the copy independent; it requires a non-null inner
        // criteria.
        return new NotCriteria((Criteria)criteria.clone());
    }
}

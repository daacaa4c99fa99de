package com.brabelia.query.sql.proc;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Criteria;

/**
 * HAS [predicate] CRITERIA [ON (element, ...)]: true when the criteria of the command that
 * started the update procedure has a predicate of that kind (on those elements).
 */
public class HasCriteria extends Criteria {

    private CriteriaSelector selector;

    public HasCriteria(CriteriaSelector selector) {
        this.selector = selector;
    }

    public CriteriaSelector getSelector() {
        return this.selector;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        return new HasCriteria((CriteriaSelector)selector.clone());
    }
}

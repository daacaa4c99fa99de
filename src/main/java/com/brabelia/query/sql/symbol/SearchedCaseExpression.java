/*
 * Models a searched CASE as two parallel lists: the WHEN criteria kept here and the THEN results
 * in the inherited thens field. The optional ELSE and the result type are reached through the
 * superclass's accessors. The constructor and setWhen take fresh ArrayList copies of both lists.
 * Changes made afterwards to the caller's lists therefore do not reach this object.
 */
package com.brabelia.query.sql.symbol;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * CASE WHEN criteria THEN result ... [ELSE result] END
 */
public class SearchedCaseExpression extends AbstractCaseExpression {

    private List whens;

    public SearchedCaseExpression(List whens, List thens) {
        setWhen(whens, thens);
    }

    public List getWhen() {
        return whens;
    }

    public Criteria getWhenCriteria(int index) {
        // A non-Criteria entry at the index throws ClassCastException.
        return (Criteria)whens.get(index);
    }

    /**
     * The i-th WHEN pairs with the i-th THEN, and the two sizes are not compared here.
     */
    public void setWhen(List whens, List thens) {
        this.whens = new ArrayList(whens);
        this.thens = new ArrayList(thens);
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        SearchedCaseExpression copy = new SearchedCaseExpression(copy(whens), copy(thens));
        // A missing ELSE stays null, and a present one is cloned so the copy does not share it.
        copy.setElseExpression(getElseExpression() == null ? null : (Expression)getElseExpression().clone());
        copy.setType(getType());
        return copy;
    }
}

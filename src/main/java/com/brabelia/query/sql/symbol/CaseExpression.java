/*
 * Implements the simple CASE form: one expression is compared with WHEN values paired by position
 * with the THEN results held in the base class. The given lists are copied into new lists, so
 * later changes to the caller's lists do not show here.
 */
package com.brabelia.query.sql.symbol;

import com.brabelia.query.sql.LanguageVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * CASE expression WHEN value THEN result ... [ELSE result] END
 */
public class CaseExpression extends AbstractCaseExpression {

    private Expression expression;
    private List whens;

    public CaseExpression(Expression expression, List whens, List thens) {
        this.expression = expression;
        setWhen(whens, thens);
    }

    public Expression getExpression() {
        return this.expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public List getWhen() {
        return whens;
    }

    public Expression getWhenExpression(int index) {
        return (Expression)whens.get(index);
    }

    public void setWhen(List whens, List thens) {
        this.whens = new ArrayList(whens);
        this.thens = new ArrayList(thens);
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // Each WHEN and THEN is cloned, and the ELSE if present; because getType is read, a copy
        // of an expression with no set type takes the first THEN's type as its explicit type.
        CaseExpression copy = new CaseExpression((Expression)expression.clone(), copy(whens), copy(thens));
        copy.setElseExpression(getElseExpression() == null ? null : (Expression)getElseExpression().clone());
        copy.setType(getType());
        return copy;
    }
}

/*
 * Models an IN test of one expression against a list of value expressions. The constructor and
 * setValues copy the given collection into a fresh ArrayList, so later changes to the caller's
 * collection do not reach this criteria, but getValues exposes the stored list itself.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.Expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * expression [NOT] IN (value, ...)
 */
public class InCriteria extends PredicateCriteria {

    private Expression expression;
    private List values;
    private boolean negated;

    public InCriteria(Expression expression, Collection values, boolean negated) {
        this.expression = expression;
        this.values = new ArrayList(values);
        this.negated = negated;
    }

    public Expression getExpression() {
        return this.expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    /** The values in order, a live list. */
    public List getValues() {
        return this.values;
    }

    public void setValues(Collection values) {
        this.values = new ArrayList(values);
    }

    public int getValueCount() {
        return values.size();
    }

    public boolean isNegated() {
        return this.negated;
    }

    public void setNegated(boolean negated) {
        this.negated = negated;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // Each value is cast to Expression and cloned, so a non-Expression element makes clone
        // fail with a ClassCastException; the constructor then copies this new list once more.
        Collection copy = new ArrayList(values.size());
        for (Iterator i = values.iterator(); i.hasNext();) {
            copy.add(((Expression)i.next()).clone());
        }
        return new InCriteria((Expression)expression.clone(), copy, negated);
    }
}

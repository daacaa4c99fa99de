package com.brabelia.query.sql.symbol;

import com.brabelia.query.sql.visitor.SQLStringVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the two CASE forms: THEN expressions paired with WHENs, and an ELSE expression.
 */
public abstract class AbstractCaseExpression implements Expression {

    protected List thens = new ArrayList();
    private Expression elseExpression;
    private Class type;

    public int getWhenCount() {
        return thens.size();
    }

    public List getThen() {
        return thens;
    }

    public Expression getThenExpression(int index) {
        return (Expression)thens.get(index);
    }

    public Expression getElseExpression() {
        return this.elseExpression;
    }

    public void setElseExpression(Expression elseExpression) {
        this.elseExpression = elseExpression;
    }

    /**
     * The type of the result: set by the resolver, else the type of the first THEN.
     */
    public Class getType() {
        if (type == null && !thens.isEmpty()) {
            return getThenExpression(0).getType();
        }
        return this.type;
    }

    public void setType(Class type) {
        this.type = type;
    }

    /** Same as {@link #setType(Class)}. */
    public void setCaseType(Class type) {
        this.type = type;
    }

    /**
     * Replaces the WHEN parts (expressions or criteria) and their THEN expressions.
     */
    public abstract void setWhen(List whens, List thens);

    protected static List copy(List list) {
        List result = new ArrayList(list.size());
        for (int i = 0; i < list.size(); i++) {
            result.add(((com.brabelia.query.sql.LanguageObject)list.get(i)).clone());
        }
        return result;
    }

    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && toString().equals(obj.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public abstract Object clone();

    public String toString() {
        return SQLStringVisitor.getSQLString(this);
    }
}

/*
 * Models an aggregate call in a select list: the function name is upper-cased on construction, and
 * the result type is derived from that name and the type of the argument expression held by the
 * base class.
 */
package com.brabelia.query.sql.symbol;

import com.brabelia.common.types.DataTypeManager;
import com.brabelia.query.sql.LanguageVisitor;

/**
 * An aggregate function (COUNT, SUM, AVG, MIN, MAX) over an expression; COUNT(*) has no
 * expression.
 */
public class AggregateSymbol extends ExpressionSymbol {

    private String aggregateFunction;
    private boolean distinct;

    public AggregateSymbol(String name, String aggregateFunction, boolean distinct, Expression expression) {
        super(name, expression);
        // Stored upper-case so getType and equals can compare with exact matches, e.g. "sum"
        // becomes "SUM"; the name must be non-null.
        this.aggregateFunction = aggregateFunction.toUpperCase();
        this.distinct = distinct;
    }

    public String getAggregateFunction() {
        return this.aggregateFunction;
    }

    public boolean isDistinct() {
        return this.distinct;
    }

    public Class getType() {
        if ("COUNT".equals(aggregateFunction)) { //$NON-NLS-1$
            return DataTypeManager.DefaultDataClasses.INTEGER;
        }
        // FLOAT or DOUBLE arguments give DOUBLE for both; SUM of any other known type except
        // BIG_DECIMAL gives LONG, e.g. SUM over INTEGER is LONG, and SUM of an unresolved argument
        // stays null; every remaining AVG or SUM case gives BIG_DECIMAL.
        if ("AVG".equals(aggregateFunction) || "SUM".equals(aggregateFunction)) { //$NON-NLS-1$ //$NON-NLS-2$
            Class type = super.getType();
            if (type == DataTypeManager.DefaultDataClasses.FLOAT || type == DataTypeManager.DefaultDataClasses.DOUBLE) {
                return DataTypeManager.DefaultDataClasses.DOUBLE;
            }
            if ("SUM".equals(aggregateFunction) && type != DataTypeManager.DefaultDataClasses.BIG_DECIMAL) { //$NON-NLS-1$
                return type == null ? null : DataTypeManager.DefaultDataClasses.LONG;
            }
            return DataTypeManager.DefaultDataClasses.BIG_DECIMAL;
        }
        return super.getType();
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public boolean equals(Object obj) {
        return super.equals(obj) && ((AggregateSymbol)obj).aggregateFunction.equals(aggregateFunction)
            && ((AggregateSymbol)obj).distinct == distinct;
    }

    public Object clone() {
        Expression expr = getExpression();
        return new AggregateSymbol(getName(), aggregateFunction, distinct, expr == null ? null : (Expression)expr.clone());
    }
}

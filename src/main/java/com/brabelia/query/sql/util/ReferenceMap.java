package com.brabelia.query.sql.util;

import java.util.Map;

import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.Reference;

/**
 * The values of parameter references: a map from a {@link Reference} to the named value
 * (an {@link ExpressionSymbol}) that stands for it.
 */
public class ReferenceMap {

    private Map values;

    public ReferenceMap(Map values) {
        this.values = values;
    }

    /** @return the value expression of the reference, or null if it has none */
    public Expression getValue(Reference reference) {
        Object value = values.get(reference);
        return value instanceof ExpressionSymbol ? ((ExpressionSymbol)value).getExpression() : (Expression)value;
    }
}

/*
 * Edits the ORDER BY items in place. An item whose expression is an Integer constant is read as a
 * 1-based position into the projected symbols and replaced by a clone of that symbol, while all
 * other items stay as they are.
 */
package com.brabelia.query.resolver.util;

import java.util.List;

import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.sql.lang.OrderBy;
import com.brabelia.query.sql.lang.QueryCommand;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.SingleElementSymbol;

/**
 * Replaces an ORDER BY position (ORDER BY 2) by the projected symbol at that position.
 */
public class SortResolver {

    private SortResolver() {
    }

    public static void resolveSort(QueryCommand query) throws QueryResolverException {
        OrderBy orderBy = query.getOrderBy();
        // Without an ORDER BY there is nothing to replace.
        if (orderBy == null) {
            return;
        }
        List projected = query.getProjectedSymbols();
        List variables = orderBy.getVariables();
        for (int i = 0; i < variables.size(); i++) {
            Object item = variables.get(i);
            // The value stays null unless the item is an ExpressionSymbol wrapping a Constant, and
            // only an Integer value counts as a position.
            Object value = item instanceof ExpressionSymbol && ((ExpressionSymbol)item).getExpression() instanceof Constant ? ((Constant)((ExpressionSymbol)item).getExpression()).getValue() : null;
            if (value instanceof Integer) {
                int position = ((Integer)value).intValue();
                // For example, with three projected symbols ORDER BY 3 takes the third, while 0 or
                // 4 throws unknown_element naming the item.
                if (position < 1 || position > projected.size()) {
                    throw ResolverUtil.unresolved(item, "Resolver.unknown_element", item); //$NON-NLS-1$
                }
                // A clone goes into the ORDER BY, and the projected list itself is not changed.
                variables.set(i, ((SingleElementSymbol)projected.get(position - 1)).clone());
            }
        }
    }

}

/*
 * Gives each untyped INSERT column the type of the value in its position, after checking that
 * columns and values match in number.
 */
package com.brabelia.query.resolver.update;

import java.util.List;

import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.QueryPlugin;
import com.brabelia.query.sql.lang.Insert;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;

/**
 * Resolves an INSERT into a temporary group that the INSERT itself defines: its columns take the
 * types of their values.
 */
public class InsertResolver {

    public void resolveInsert(Insert insert) throws QueryResolverException {
        List variables = insert.getVariables();
        // The values are the query's projected symbols when the INSERT has a query expression,
        // else its VALUES list.
        List values = insert.getQueryExpression() != null ? insert.getQueryExpression().getProjectedSymbols() : insert.getValues();
        if (variables.size() != values.size()) {
            throw new QueryResolverException(QueryPlugin.Util.getString("Resolver.insert_count", insert)); //$NON-NLS-1$
        }
        for (int i = 0; i < variables.size(); i++) {
            ElementSymbol variable = (ElementSymbol)variables.get(i);
            // Columns that already have a type keep it.
            if (variable.getType() == null) {
                variable.setType(((Expression)values.get(i)).getType());
            }
        }
    }
}

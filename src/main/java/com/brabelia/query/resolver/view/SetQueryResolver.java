/*
 * Reconciles the branches of a set query so that they can be combined column by column. First,
 * every branch must project the same number of symbols as the first branch. Then, for each column,
 * one target type is chosen by walking the branches and keeping whichever type the other
 * implicitly converts to. Finally, that column is rewritten in every branch as a conversion to the
 * target type. Nested set queries are walked down to their plain queries so that the rewrite
 * reaches each of them.
 */
package com.brabelia.query.resolver.view;

import java.util.Iterator;
import java.util.List;

import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.QueryPlugin;
import com.brabelia.query.resolver.util.ResolverUtil;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.SetQuery;
import com.brabelia.query.sql.symbol.AliasSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.SingleElementSymbol;

/**
 * Checks that the branches of a set query (UNION, INTERSECT, EXCEPT) project as many symbols, and
 * converts each column of the branches to one type that all of them implicitly convert to.
 */
public class SetQueryResolver {

    private SetQueryResolver() {
    }

    /**
     * @param branches the resolved branches (commands)
     */
    public static void resolveBranchSymbols(List branches) throws QueryResolverException {
        // The first branch fixes the expected count, so an empty branch list fails on get(0).
        int count = ((Command)branches.get(0)).getProjectedSymbols().size();
        for (int i = 1; i < branches.size(); i++) {
            if (((Command)branches.get(i)).getProjectedSymbols().size() != count) {
                // The branch number in the message is 1-based, so a mismatch in the branch at
                // index 2 reports branch 3.
                throw new QueryResolverException(QueryPlugin.Util.getString("Resolver.branch_count", Integer.valueOf(i + 1), Integer.valueOf(count))); //$NON-NLS-1$
            }
        }
        for (int c = 0; c < count; c++) {
            Class type = ((SingleElementSymbol)((Command)branches.get(0)).getProjectedSymbols().get(c)).getType();
            // Each branch is compared only with the current target type, not with earlier
            // branches. For example, with types A then B, where A converts to B but B does not
            // convert to A, the target becomes B.
            for (int i = 1; i < branches.size(); i++) {
                SingleElementSymbol symbol = (SingleElementSymbol)((Command)branches.get(i)).getProjectedSymbols().get(c);
                if (!ResolverUtil.canImplicitlyConvert(symbol.getType(), type)) {
                    if (!ResolverUtil.canImplicitlyConvert(type, symbol.getType())) {
                        throw new QueryResolverException(QueryPlugin.Util.getString("Resolver.type_mismatch", symbol)); //$NON-NLS-1$
                    }
                    type = symbol.getType();
                }
            }
            // Every branch, including the first, is rewritten because the final type may differ
            // from the first branch's type.
            for (int i = 0; i < branches.size(); i++) {
                convertColumn((Command)branches.get(i), c, type);
            }
        }
    }

    /** The column's select item, in every query of the branch, becomes its conversion to the type under its name. */
    private static void convertColumn(Command branch, int c, Class type) throws QueryResolverException {
        if (branch instanceof SetQuery) {
            for (Iterator i = ((SetQuery)branch).getQueries().iterator(); i.hasNext();) {
                convertColumn((Command)i.next(), c, type);
            }
            return;
        }
        List symbols = branch.getProjectedSymbols();
        SingleElementSymbol symbol = (SingleElementSymbol)symbols.get(c);
        // A null type, or a column already of the target type, is left unchanged.
        if (type == null || type.equals(symbol.getType())) {
            return;
        }
        Expression expr = symbol instanceof AliasSymbol ? ((AliasSymbol)symbol).getSymbol() : symbol;
        // The comparison uses exact class equality, so only a plain ExpressionSymbol is unwrapped
        // and its subclasses are converted as they are.
        expr = expr.getClass() == ExpressionSymbol.class ? ((ExpressionSymbol)expr).getExpression() : expr;
        // The short name keeps the column's output name under the new alias.
        symbols.set(c, new AliasSymbol(symbol.getShortName(), new ExpressionSymbol("expr", ResolverUtil.convertExpression(expr, type)))); //$NON-NLS-1$
        ((Query)branch).getSelect().setSymbols(symbols);
    }
}

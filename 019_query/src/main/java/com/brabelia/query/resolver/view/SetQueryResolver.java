package com.brabelia.query.resolver.view;

import java.util.List;

import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.QueryPlugin;

/**
 * Checks that the branches of a set query (UNION, INTERSECT, EXCEPT) project as many symbols.
 */
public class SetQueryResolver {

    private SetQueryResolver() {
    }

    /**
     * @param branchSymbolLists the projected symbols of each branch
     */
    public static void resolveBranchSymbols(List branchSymbolLists) throws QueryResolverException {
        int count = ((List)branchSymbolLists.get(0)).size();
        for (int i = 1; i < branchSymbolLists.size(); i++) {
            if (((List)branchSymbolLists.get(i)).size() != count) {
                throw new QueryResolverException(QueryPlugin.Util.getString("Resolver.branch_count", Integer.valueOf(i + 1), Integer.valueOf(count))); //$NON-NLS-1$
            }
        }
    }
}

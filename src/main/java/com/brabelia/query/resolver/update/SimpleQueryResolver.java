package com.brabelia.query.resolver.update;

import java.util.List;
import java.util.Set;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.metadata.TempMetadataAdapter;
import com.brabelia.query.metadata.TempMetadataStore;
import com.brabelia.query.resolver.QueryResolver;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.FromClause;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.Select;

/**
 * The query resolver as the update procedure resolver uses it: queries of a procedure resolved
 * against its variables and temporary groups.
 */
public class SimpleQueryResolver extends com.brabelia.query.resolver.view.SimpleQueryResolver {

    /**
     * @return the projected symbols of the resolved query (the columns of a cursor or temp group)
     */
    public List resolveProjectedSymbols(Command command, TempMetadataAdapter metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        QueryResolver.resolveCommand(command, metadata);
        return command.getProjectedSymbols();
    }

    /**
     * Resolves the query against the metadata, which lays the store's temporary groups over the
     * VDB's.
     */
    public void resolveQuery(Query query, TempMetadataStore store, TempMetadataAdapter metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        QueryResolver.resolveCommand(query, metadata);
    }

    /** Expands <code>*</code> and <code>g.*</code> of the SELECT clause. */
    public static void expandAllSymbols(Select select, FromClause from, Set groups, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        expandSelectSymbols(select, from, groups, metadata, false);
    }
}

/*
 * There are two routes, and both end in ResolverUtil.resolveGroup. One is a visitor instance that
 * holds the metadata and resolves each GroupSymbol it is handed; the others are static calls for
 * one group or for a query's FROM groups. The visit method declares no checked exceptions, so
 * visitor callers must catch the runtime wrapper, while the static methods throw the checked
 * exceptions directly.
 */
package com.brabelia.query.resolver.util;

import java.util.Iterator;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.core.BrabeLiaRuntimeException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.symbol.GroupSymbol;

/**
 * Gives groups their metadata ids. As a visitor, it resolves every group it visits; a failure is
 * thrown wrapped in a {@link BrabeLiaRuntimeException}.
 */
public class MetadataResolverUtil extends LanguageVisitor {

    /**
     * This is fixed at construction and used for every group the visitor sees.
     */
    private QueryMetadataInterface metadata;

    public MetadataResolverUtil(QueryMetadataInterface metadata) {
        this.metadata = metadata;
    }

    public void visit(GroupSymbol group) {
        try {
            resolveMetadata(group, metadata);
        } catch (BrabeLiaException e) {
            // The BrabeLiaException becomes the cause, so its code and message stay reachable.
            throw new BrabeLiaRuntimeException(e);
        }
    }

    public static void resolveMetadata(GroupSymbol group, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        ResolverUtil.resolveGroup(group, metadata);
    }

    /** Resolves the groups of the query's FROM clause. */
    public static void resolveMetadata(Query query, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        // A query without a FROM clause is left as it is, and groups in other clauses are not
        // touched here.
        if (query.getFrom() != null) {
            for (Iterator i = query.getFrom().getGroups().iterator(); i.hasNext();) {
                // A failure stops the loop, leaving the earlier groups already resolved.
                ResolverUtil.resolveGroup((GroupSymbol)i.next(), metadata);
            }
        }
    }
}

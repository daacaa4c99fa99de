/*
 * A static delegate to ResolverUtil.resolveGroup, so the already-resolved shortcut and the
 * ambiguous-versus-unknown error keys come from that method.
 */
package com.brabelia.query.resolver.util;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.symbol.GroupSymbol;

/**
 * Resolves a group by its name (the relate planner's entry to {@link ResolverUtil#resolveGroup}).
 */
public class GroupResolver {

    /**
     * The group is changed in place, and one that already has a metadata id is left untouched.
     */
    public static void resolveGroupSymbol(GroupSymbol group, QueryMetadataInterface metadata)
        throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        ResolverUtil.resolveGroup(group, metadata);
    }
}

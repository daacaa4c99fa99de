package com.brabelia.query.resolver.util;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.symbol.GroupSymbol;

import java.util.List;

/**
 * The elements of a resolved group (the relate planner's entry to {@link ElementResolver#getGroupElements}).
 */
public class GroupElementResolver {

    /** @return a new list of the group's resolved elements */
    public static List resolveGroupElements(GroupSymbol group, QueryMetadataInterface metadata)
        throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        return ElementResolver.getGroupElements(group, metadata);
    }
}

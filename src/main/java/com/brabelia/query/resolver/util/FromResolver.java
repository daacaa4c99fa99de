/*
 * Both methods pass the Select to ResolverUtil.resolveElements with no external groups, and they
 * differ only in the group set they pass.
 */
package com.brabelia.query.resolver.util;

import java.util.Collections;
import java.util.Set;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.lang.Select;

/**
 * Resolves the SELECT clause against the FROM groups.
 */
public class FromResolver {

    private FromResolver() {
    }

    /**
     * The groups must already have metadata ids, because ResolverUtil.resolveElement skips any
     * group whose id is null.
     */
    public static void resolveSelect(Select select, Set groups, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        ResolverUtil.resolveElements(select, groups, null, metadata);
    }

    /** With no FROM clause only elements of temporary groups (variables) resolve. */
    public static void resolveSelectWithoutFrom(Select select, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        // With the empty set an unqualified element always fails as unknown, since the
        // temporary-group fallback needs a qualifier.
        ResolverUtil.resolveElements(select, Collections.EMPTY_SET, null, metadata);
    }
}

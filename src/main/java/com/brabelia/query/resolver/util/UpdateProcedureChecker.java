/*
 * Resolves a group against the metadata and throws an unresolved-symbol error naming the group
 * unless the metadata marks it as virtual.
 */
package com.brabelia.query.resolver.util;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.proc.CreateUpdateProcedureCommand;
import com.brabelia.query.sql.symbol.GroupSymbol;

/**
 * Checks that the group of an update procedure is a view.
 */
public class UpdateProcedureChecker {

    private UpdateProcedureChecker() {
    }

    public static void checkVirtualGroup(CreateUpdateProcedureCommand procedure, GroupSymbol virtualGroup, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        // The group is resolved before the check because the check looks the group up by the
        // metadata ID that it carries.
        ResolverUtil.resolveGroup(virtualGroup, metadata);
        if (!metadata.isVirtualGroup(virtualGroup.getMetadataID())) {
            throw ResolverUtil.unresolved(virtualGroup, "Resolver.not_virtual", virtualGroup); //$NON-NLS-1$
        }
    }
}

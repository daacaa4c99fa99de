package com.brabelia.query.resolver.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.resolver.QueryResolver;
import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.GroupSymbol;

/**
 * Resolves the symbols of a statement, expression or command against given groups.
 */
public class SymbolResolver {

    private SymbolResolver() {
    }

    /**
     * Resolves the groups, then the elements of the target against them and the external groups.
     */
    public static void resolveSymbols(Object target, Collection groups, Collection externalGroups, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        for (Iterator i = groups.iterator(); i.hasNext();) {
            ResolverUtil.resolveGroup((GroupSymbol)i.next(), metadata);
        }
        ResolverUtil.resolveElements(target, groups, externalGroups, metadata);
    }

    /**
     * Resolves the elements of the expression against the groups that their names qualify them
     * with.
     */
    public static void resolveExpressionSymbols(LanguageObject expression, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        for (Iterator i = ResolverUtil.collectElements(expression).iterator(); i.hasNext();) {
            ElementSymbol element = (ElementSymbol)i.next();
            List groups = new ArrayList();
            int dot = element.getName().lastIndexOf('.');
            if (dot > 0) {
                GroupSymbol group = new GroupSymbol(element.getName().substring(0, dot));
                ResolverUtil.resolveGroup(group, metadata);
                groups.add(group);
            }
            ResolverUtil.resolveElement(element, groups, null, metadata);
        }
    }

    /**
     * Resolves a command (INSERT, UPDATE, DELETE, EXEC) whose groups are given.
     */
    public static void resolveCommandSymbols(Command command, Collection groups, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        QueryResolver.resolveCommand(command, metadata);
    }
}

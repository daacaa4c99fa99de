package com.brabelia.query.resolver.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.scope.Scope;
import com.brabelia.query.sql.symbol.ElementSymbol;

/**
 * Resolves the variables of a procedure: the declared ones of the scope, and the elements of the
 * temporary groups (INPUT, CHANGING, loop cursors) that the metadata knows.
 */
public class VariableResolver {

    private VariableResolver() {
    }

    /**
     * @param required whether an element that is no variable is an error; else it is left for the
     * command's own groups
     */
    public static void resolveVariables(Object target, Scope scope, QueryMetadataInterface metadata, boolean required) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        for (Iterator i = ResolverUtil.collectElements(target).iterator(); i.hasNext();) {
            ElementSymbol element = (ElementSymbol)i.next();
            if (element.getMetadataID() != null) {
                continue;
            }
            ElementSymbol variable = scope.getSymbol(element.getName());
            if (variable != null) {
                element.setName(variable.getName());
                element.setMetadataID(variable.getMetadataID());
                element.setType(variable.getType());
                continue;
            }
            try {
                ResolverUtil.resolveElement(element, Collections.EMPTY_LIST, null, metadata);
            } catch (QueryResolverException e) {
                if (required) {
                    throw e;
                }
            }
        }
    }

    /**
     * Resolves the variables of a statement or command whose other elements belong to its groups.
     */
    public static void resolveGroupedVariables(Object target, Scope scope, Collection groups, QueryMetadataInterface metadata, boolean required) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        resolveVariables(target, scope, metadata, required);
    }
}

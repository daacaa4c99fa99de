/*
 * Validates in two passes over the expression, without changing it: every collected element must
 * already carry a metadata id, and then no collected expression may be an aggregate. The first
 * failure ends the check with a QueryResolverException from ResolverUtil.unresolved, which records
 * the offending symbol.
 */
package com.brabelia.query.resolver.util;

import java.util.Iterator;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.symbol.AggregateSymbol;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.util.ElementCollector;
import com.brabelia.query.sql.util.ExpressionCollector;

/**
 * Checks a value expression (of an INSERT or an assignment): each element in it is resolved and
 * it holds no aggregate.
 */
public class ExpressionValidator {

    private ExpressionValidator() {
    }

    /**
     * Elements are checked before aggregates, so a value holding both an unresolved element and an
     * aggregate is reported as an unknown element.
     */
    public static void validateExpression(LanguageObject expression, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        for (Iterator i = ElementCollector.getElements(expression, false).iterator(); i.hasNext();) {
            ElementSymbol element = (ElementSymbol)i.next();
            // A null metadata id means no resolver has bound this element yet.
            if (element.getMetadataID() == null) {
                throw ResolverUtil.unresolved(element, "Resolver.unknown_element", element); //$NON-NLS-1$
            }
        }
        for (Iterator i = ExpressionCollector.getExpressions(expression, false).iterator(); i.hasNext();) {
            Object expr = i.next();
            // An aggregate anywhere in the value is rejected, even when all its elements are
            // resolved.
            if (expr instanceof AggregateSymbol) {
                throw ResolverUtil.unresolved(expr, "Resolver.not_grouped", expr); //$NON-NLS-1$
            }
        }
    }
}

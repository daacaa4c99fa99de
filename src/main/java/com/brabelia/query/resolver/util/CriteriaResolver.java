package com.brabelia.query.resolver.util;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.LanguageObject;

/**
 * Types the functions and predicates of a SELECT clause or of a whole query (its subqueries left
 * out), converting implicitly where the types differ.
 */
public class CriteriaResolver {

    private CriteriaResolver() {
    }

    public static void resolveCriteria(LanguageObject selectOrQuery, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        ExpressionResolver.resolveExpression(selectOrQuery, metadata);
    }
}

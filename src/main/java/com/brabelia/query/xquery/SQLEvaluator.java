package com.brabelia.query.xquery;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.api.exception.query.QueryParserException;

import javax.xml.transform.Source;

/**
 * Runs the SQL text that an XQuery names in doc('sql') and gives its results as an XML source.
 */
public interface SQLEvaluator {

    Source executeQuery(String sql) throws QueryParserException, BrabeLiaProcessingException, BrabeLiaComponentException;
}

package com.brabelia.query.metadata;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;

/**
 * The metadata that the query engine reads: groups, elements, models and their properties, by
 * the metadata ids that the resolver sets on symbols.
 */
public interface QueryMetadataInterface {

    /**
     * True when the element is an input parameter of a procedure.
     */
    boolean isProcedureInputElement(Object elementID) throws QueryMetadataException, BrabeLiaComponentException;
}

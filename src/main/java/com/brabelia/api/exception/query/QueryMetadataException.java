/*
 * Signals that metadata can't be found or read, as a component failure rather than a processing
 * one, with constructors forwarding to BrabeLiaComponentException.
 */
package com.brabelia.api.exception.query;

import com.brabelia.api.exception.BrabeLiaComponentException;

/**
 * Metadata can't be found or read.
 */
public class QueryMetadataException extends BrabeLiaComponentException {

    public QueryMetadataException(String message) {
        super(message);
    }

    public QueryMetadataException(String code, String message) {
        super(code, message);
    }

    /**
     * Copies the cause's message, and its code when the cause is a BrabeLiaException.
     */
    public QueryMetadataException(Throwable e) {
        super(e);
    }

    public QueryMetadataException(Throwable e, String message) {
        super(e, message);
    }

    public QueryMetadataException(Throwable e, String code, String message) {
        super(e, code, message);
    }
}

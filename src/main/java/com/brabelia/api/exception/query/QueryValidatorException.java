/*
 * Signals that a command fails validation or can't be rewritten, as a checked processing failure
 * forwarding every constructor to BrabeLiaProcessingException.
 */
package com.brabelia.api.exception.query;

import com.brabelia.api.exception.BrabeLiaProcessingException;

/**
 * A command fails validation or can't be rewritten.
 */
public class QueryValidatorException extends BrabeLiaProcessingException {

    public QueryValidatorException(String message) {
        super(message);
    }

    public QueryValidatorException(String code, String message) {
        super(code, message);
    }

    /**
     * The message comes from the cause, and so does the code when the cause is a
     * BrabeLiaException.
     */
    public QueryValidatorException(Throwable e) {
        super(e);
    }

    public QueryValidatorException(Throwable e, String message) {
        super(e, message);
    }

    public QueryValidatorException(Throwable e, String code, String message) {
        super(e, code, message);
    }
}

/*
 * Signals that a command can't be planned, as a checked processing failure whose constructors
 * forward unchanged to BrabeLiaProcessingException.
 */
package com.brabelia.api.exception.query;

import com.brabelia.api.exception.BrabeLiaProcessingException;

/**
 * A command can't be planned.
 */
public class QueryPlannerException extends BrabeLiaProcessingException {

    public QueryPlannerException(String message) {
        super(message);
    }

    public QueryPlannerException(String code, String message) {
        super(code, message);
    }

    public QueryPlannerException(Throwable e) {
        super(e);
    }

    public QueryPlannerException(Throwable e, String message) {
        super(e, message);
    }

    /**
     * Here the code comes only from the argument, never from the cause.
     */
    public QueryPlannerException(Throwable e, String code, String message) {
        super(e, code, message);
    }
}

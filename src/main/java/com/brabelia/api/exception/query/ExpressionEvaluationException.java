/*
 * Signals that an expression can't be evaluated against a row, as a checked processing failure
 * whose constructors only pass their arguments up to BrabeLiaProcessingException.
 */
package com.brabelia.api.exception.query;

import com.brabelia.api.exception.BrabeLiaProcessingException;

/**
 * An expression can't be evaluated against a row.
 */
public class ExpressionEvaluationException extends BrabeLiaProcessingException {

    public ExpressionEvaluationException(String message) {
        super(message);
    }

    public ExpressionEvaluationException(String code, String message) {
        super(code, message);
    }

    public ExpressionEvaluationException(Throwable e) {
        super(e);
    }

    /**
     * The given message is used instead of the cause's, and no code is set, so getCode returns
     * null.
     */
    public ExpressionEvaluationException(Throwable e, String message) {
        super(e, message);
    }

    public ExpressionEvaluationException(Throwable e, String code, String message) {
        super(e, code, message);
    }
}

/*
 * Signals that a criteria can't be evaluated against a row, as a checked processing failure that
 * hands every constructor's arguments on to BrabeLiaProcessingException unchanged.
 */
package com.brabelia.api.exception.query;

import com.brabelia.api.exception.BrabeLiaProcessingException;

/**
 * A criteria can't be evaluated against a row.
 */
public class CriteriaEvaluationException extends BrabeLiaProcessingException {

    public CriteriaEvaluationException(String message) {
        super(message);
    }

    public CriteriaEvaluationException(String code, String message) {
        super(code, message);
    }

    /**
     * The message is taken from the cause, and so is the code when the cause is a
     * BrabeLiaException.
     */
    public CriteriaEvaluationException(Throwable e) {
        super(e);
    }

    public CriteriaEvaluationException(Throwable e, String message) {
        super(e, message);
    }

    public CriteriaEvaluationException(Throwable e, String code, String message) {
        super(e, code, message);
    }
}

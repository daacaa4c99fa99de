/*
 * Signals that a function can't be called as asked, as a checked processing failure whose
 * constructors all pass straight through to BrabeLiaProcessingException.
 */
package com.brabelia.api.exception.query;

import com.brabelia.api.exception.BrabeLiaProcessingException;

/**
 * A function can't be called as asked (unknown function, wrong arguments).
 */
public class InvalidFunctionException extends BrabeLiaProcessingException {

    public InvalidFunctionException(String message) {
        super(message);
    }

    public InvalidFunctionException(String code, String message) {
        super(code, message);
    }

    /**
     * A null cause leaves the message null; a BrabeLiaException cause also passes on its code.
     */
    public InvalidFunctionException(Throwable e) {
        super(e);
    }

    public InvalidFunctionException(Throwable e, String message) {
        super(e, message);
    }

    public InvalidFunctionException(Throwable e, String code, String message) {
        super(e, code, message);
    }
}

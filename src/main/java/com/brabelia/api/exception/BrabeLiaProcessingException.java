package com.brabelia.api.exception;

/**
 * A failure caused by the request being processed: bad SQL, unresolvable symbols, values that can't be evaluated.
 */
public class BrabeLiaProcessingException extends BrabeLiaException {

    public BrabeLiaProcessingException(String message) {
        super(message);
    }

    public BrabeLiaProcessingException(String code, String message) {
        super(code, message);
    }

    public BrabeLiaProcessingException(Throwable e) {
        super(e);
    }

    public BrabeLiaProcessingException(Throwable e, String message) {
        super(e, message);
    }

    public BrabeLiaProcessingException(Throwable e, String code, String message) {
        super(e, code, message);
    }
}

package com.brabelia.api.exception.query;

import com.brabelia.api.exception.BrabeLiaProcessingException;

/**
 * A function failed on the values it was given (e.g. a value that can't be converted, division by zero).
 */
public class FunctionExecutionException extends BrabeLiaProcessingException {

    public FunctionExecutionException(String message) {
        super(message);
    }

    public FunctionExecutionException(String code, String message) {
        super(code, message);
    }

    public FunctionExecutionException(Throwable e) {
        super(e);
    }

    public FunctionExecutionException(Throwable e, String message) {
        super(e, message);
    }

    public FunctionExecutionException(Throwable e, String code, String message) {
        super(e, code, message);
    }
}

package com.brabelia.api.exception;

/**
 * The product's unchecked failure, as the public API names it.
 */
public class BrabeLiaRuntimeException extends com.brabelia.core.BrabeLiaRuntimeException {

    public BrabeLiaRuntimeException(String message) {
        super(message);
    }

    public BrabeLiaRuntimeException(Throwable e, String message) {
        super(e, message);
    }
}

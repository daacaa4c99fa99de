package com.brabelia.api.exception;

/**
 * A failure of a component (metadata, buffers, connectors) rather than of the request being processed.
 */
public class BrabeLiaComponentException extends BrabeLiaException {

    public BrabeLiaComponentException(String message) {
        super(message);
    }

    public BrabeLiaComponentException(String code, String message) {
        super(code, message);
    }

    public BrabeLiaComponentException(Throwable e) {
        super(e);
    }

    public BrabeLiaComponentException(Throwable e, String message) {
        super(e, message);
    }

    public BrabeLiaComponentException(Throwable e, String code, String message) {
        super(e, code, message);
    }
}

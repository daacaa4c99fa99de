package com.brabelia.core;

/**
 * An unchecked failure, often wrapping a checked exception that can't be thrown where it happens.
 */
public class BrabeLiaRuntimeException extends RuntimeException {

    public BrabeLiaRuntimeException(String message) {
        super(message);
    }

    public BrabeLiaRuntimeException(Throwable e) {
        super(e == null ? null : e.getMessage(), e);
    }

    public BrabeLiaRuntimeException(Throwable e, String message) {
        super(message, e);
    }

    /** @return the wrapped exception, or null */
    public Throwable getChild() {
        return getCause();
    }
}

package com.brabelia.api.exception;

/**
 * Root of the checked exceptions of the product. It may carry an error code (the message key,
 * e.g. <code>ERR.015.008.0046</code>) and the exception that caused it.
 */
public class BrabeLiaException extends Exception {

    private String code;

    public BrabeLiaException() {
    }

    public BrabeLiaException(String message) {
        super(message);
    }

    public BrabeLiaException(String code, String message) {
        super(message);
        this.code = code;
    }

    public BrabeLiaException(Throwable e) {
        super(e == null ? null : e.getMessage(), e);
        if (e instanceof BrabeLiaException) {
            this.code = ((BrabeLiaException)e).getCode();
        }
    }

    public BrabeLiaException(Throwable e, String message) {
        super(message, e);
    }

    public BrabeLiaException(Throwable e, String code, String message) {
        super(message, e);
        this.code = code;
    }

    /**
     * @return the error code, or null when none was given
     */
    public String getCode() {
        return code;
    }

    /**
     * @return the exception this one wraps, or null
     */
    public Throwable getChild() {
        return getCause();
    }
}

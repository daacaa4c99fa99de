package com.brabelia.core;

/**
 * A checked failure of the modeler and its plug-ins (e.g. a model resource that can't be created).
 */
public class BrabeLiaCoreException extends Exception {

    public BrabeLiaCoreException(String message) {
        super(message);
    }

    public BrabeLiaCoreException(Throwable e) {
        super(e == null ? null : e.getMessage(), e);
    }
}

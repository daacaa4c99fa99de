package com.brabelia.common.application.exception;

import com.brabelia.api.exception.BrabeLiaException;

/**
 * A part was asked for work while it is not running.
 */
public class ApplicationLifecycleException extends BrabeLiaException {

    public ApplicationLifecycleException(String message) {
        super(message);
    }
}

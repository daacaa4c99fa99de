package com.brabelia.common.comm.exception;

import com.brabelia.api.exception.BrabeLiaException;

/**
 * A failure in the messages between a client and a server part.
 */
public class ApplicationException extends BrabeLiaException {

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(Throwable e, String message) {
        super(e, message);
    }
}

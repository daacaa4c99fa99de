package com.brabelia.common.comm.exception;

import com.brabelia.api.exception.BrabeLiaException;

/**
 * A failure in the messages between a client and a server part.
 */
public class CommunicationException extends BrabeLiaException {

    public CommunicationException(String message) {
        super(message);
    }

    public CommunicationException(Throwable e, String message) {
        super(e, message);
    }
}

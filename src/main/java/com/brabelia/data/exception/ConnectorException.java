package com.brabelia.data.exception;

import com.brabelia.api.exception.BrabeLiaException;

/**
 * A failure of a connector or of its source.
 */
public class ConnectorException extends BrabeLiaException {

    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(Throwable e, String message) {
        super(e, message);
    }
}

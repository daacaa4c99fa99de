package com.brabelia.dqp.exception;

import java.io.Serializable;

/**
 * Which source failed in a request that gave partial results, and why.
 */
public class SourceFailureDetails implements Serializable {

    private final String connectorName;
    private final Throwable exception;

    public SourceFailureDetails(String connectorName, Throwable exception) {
        this.connectorName = connectorName;
        this.exception = exception;
    }

    public String toString() {
        return connectorName + ": " + exception.getMessage(); //$NON-NLS-1$
    }
}

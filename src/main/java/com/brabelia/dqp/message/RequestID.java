package com.brabelia.dqp.message;

import java.io.Serializable;

/**
 * Identifies one request (statement execution) of a client connection.
 */
public class RequestID implements Serializable {

    private final long executionID;
    private Object connectionID;

    public RequestID(long executionID) {
        this.executionID = executionID;
    }

    public RequestID(Object connectionID, long executionID) {
        this(executionID);
        this.connectionID = connectionID;
    }

    public long getExecutionID() {
        return executionID;
    }

    /** @return the id of the connection that made the request, or null */
    public Object getConnectionID() {
        return connectionID;
    }

    public boolean equals(Object obj) {
        return obj instanceof RequestID && ((RequestID) obj).executionID == executionID;
    }

    public int hashCode() {
        return (int) executionID;
    }

    public String toString() {
        return String.valueOf(executionID);
    }
}

package com.brabelia.dqp.internal.datamgr.impl;

import java.io.Serializable;

/**
 * Names one atomic request: the request, the node that sent it and the connector.
 */
public class AtomicRequestID implements Serializable {

    private final String requestID;
    private final String nodeID;
    private final String connectorID;

    public AtomicRequestID(String requestID, String nodeID, String connectorID) {
        this.requestID = requestID;
        this.nodeID = nodeID;
        this.connectorID = connectorID;
    }

    public String toString() {
        return requestID + '.' + nodeID + '.' + connectorID;
    }
}

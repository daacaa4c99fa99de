package com.brabelia.dqp.internal.process;

import com.brabelia.dqp.internal.datamgr.ConnectorID;
import com.brabelia.dqp.message.AtomicRequestMessage;

/**
 * A request's command sent to one source: the connector that runs it and the atomic request.
 */
public class ConnectorRequestInfo {

    private final ConnectorID connectorID;
    private final AtomicRequestMessage atomicRequest;

    public ConnectorRequestInfo(ConnectorID connectorID, AtomicRequestMessage atomicRequest) {
        this.connectorID = connectorID;
        this.atomicRequest = atomicRequest;
    }

    public ConnectorID getConnectorID() {
        return connectorID;
    }

    public AtomicRequestMessage getAtomicRequest() {
        return atomicRequest;
    }
}

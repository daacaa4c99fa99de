package com.brabelia.dqp.message;

import com.brabelia.dqp.internal.datamgr.ConnectorID;
import com.brabelia.query.sql.lang.Command;

/**
 * The part of a request that one source runs: one command of an access node.
 */
public class AtomicRequestMessage extends RequestMessage {

    private transient Command command;
    private int nodeID;
    private int type = 1;
    private ConnectorID connectorID;
    private static long lastID;
    /** Names this atomic request; a message made from another atomic request (to cancel or close it) takes its id. */
    private final long atomicID;

    public AtomicRequestMessage(RequestMessage parent, Command command, int nodeID) {
        synchronized (AtomicRequestMessage.class) {
            this.atomicID = parent instanceof AtomicRequestMessage ? ((AtomicRequestMessage) parent).atomicID : ++lastID;
        }
        this.command = command;
        this.nodeID = nodeID;
        setRequestID(parent.getRequestID());
        setClientConnection(parent.getClientConnection());
        setFetchSize(parent.getFetchSize());
        setValueID(parent.getValueID());
        setStartPosition(parent.getStartPosition());
        setChunkSize(parent.getChunkSize());
    }

    public Command getCommand() {
        return command;
    }

    public long getAtomicID() {
        return atomicID;
    }

    public int getNodeID() {
        return nodeID;
    }

    /** @return 1 execute, 2 cancel, 3 destroy (close), 4 a chunk or the length of a LOB value */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void markProcessingStart() {
        setProcessingTimestamp(new java.util.Date());
    }

    public ConnectorID getConnectorID() {
        return connectorID;
    }

    public void setConnectorID(ConnectorID connectorID) {
        this.connectorID = connectorID;
    }

    public String toString() {
        return getRequestID() + "." + nodeID + ": " + command; //$NON-NLS-1$ //$NON-NLS-2$
    }
}

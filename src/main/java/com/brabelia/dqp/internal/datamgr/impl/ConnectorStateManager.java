/*
 * Tracks running atomic requests in a map keyed by atomic ID, with every method locked on this
 * object. An entry lives from createAndAddRequestState until removeRequestState and holds null
 * until setExecution stores the source's Execution, so isActive counts a request as active even
 * before its execution starts.
 */
package com.brabelia.dqp.internal.datamgr.impl;

import java.util.HashMap;
import java.util.Map;

import com.brabelia.data.api.Execution;
import com.brabelia.data.exception.ConnectorException;
import com.brabelia.dqp.message.AtomicRequestMessage;

/**
 * The atomic requests that a connector manager is running, with their executions.
 */
class ConnectorStateManager {

    /** atomic request id -> the Execution, null until the source has started it */
    private final Map states = new HashMap();

    private static Long key(AtomicRequestMessage msg) {
        return Long.valueOf(msg.getAtomicID());
    }

    /**
     * A second request with an atomic ID already present throws instead of overwriting the
     * existing entry.
     */
    synchronized void createAndAddRequestState(AtomicRequestMessage msg) throws ConnectorException {
        if (states.containsKey(key(msg))) {
            throw new ConnectorException(msg.toString());
        }
        states.put(key(msg), null);
    }

    synchronized boolean isActive(AtomicRequestMessage msg) {
        return states.containsKey(key(msg));
    }

    synchronized void setExecution(AtomicRequestMessage msg, Execution execution) {
        states.put(key(msg), execution);
    }

    synchronized Execution getExecution(AtomicRequestMessage msg) {
        return (Execution) states.get(key(msg));
    }

    /**
     * Returns null both for an unknown ID and for a request whose execution was never set.
     */
    synchronized Execution removeRequestState(AtomicRequestMessage msg) {
        return (Execution) states.remove(key(msg));
    }
}

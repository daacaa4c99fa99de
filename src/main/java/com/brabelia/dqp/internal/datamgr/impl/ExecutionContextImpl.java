/*
 * Holds the VDB name and version, the user name and the atomic request ID of the context a
 * connector connection is asked for, and prints them.
 */
package com.brabelia.dqp.internal.datamgr.impl;

import java.io.Serializable;

import com.brabelia.data.api.SecurityContext;

/**
 * The context a connector gets a connection for: VDB, user and the atomic request.
 */
public class ExecutionContextImpl implements SecurityContext {

    private final String vdbName;
    private final String vdbVersion;
    private final String userName;
    private final AtomicRequestID requestID;

    public ExecutionContextImpl(String vdbName, String vdbVersion, String userName, Serializable trustedPayload,
                                Serializable executionPayload, String partIdentifier, boolean useResultSetCache, AtomicRequestID requestID) {
        this.vdbName = vdbName;
        this.vdbVersion = vdbVersion;
        this.userName = userName;
        this.requestID = requestID;
    }

    /**
     * Joins the four values with single spaces, e.g. "V 1 U R" for VDB V, version 1, user U and
     * request R; a null value prints as "null".
     */
    public String toString() {
        return vdbName + ' ' + vdbVersion + ' ' + userName + ' ' + requestID;
    }
}

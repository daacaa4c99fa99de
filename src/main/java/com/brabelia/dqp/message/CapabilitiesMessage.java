/*
 * Asks a connector manager for its source's capabilities: the VDB name, its version and the user
 * are set when the message is made, and the answer goes into the same message through setCaps. As
 * message type 9 it carries no request id and no trusted or execution payload.
 */
package com.brabelia.dqp.message;

import java.io.Serializable;

import com.brabelia.query.optimizer.capabilities.SourceCapabilities;

/**
 * Asks a connector manager for its source's capabilities; the answer carries them.
 */
public class CapabilitiesMessage extends DQPInboundMessage {

    private String vdbName;
    private String vdbVersion;
    private String userName;
    private SourceCapabilities caps;

    public CapabilitiesMessage() {
    }

    public CapabilitiesMessage(String vdbName, String vdbVersion, String userName) {
        this.vdbName = vdbName;
        this.vdbVersion = vdbVersion;
        this.userName = userName;
    }

    public int getMessageType() {
        return 9;
    }

    public RequestID getRequestID() {
        return null;
    }

    public String getVdbName() {
        return vdbName;
    }

    public String getVdbVersion() {
        return vdbVersion;
    }

    public String getUserName() {
        return userName;
    }

    public Serializable getTrustedPayload() {
        return null;
    }

    public Serializable getExecutionPayload() {
        return null;
    }

    public SourceCapabilities getCaps() {
        return caps;
    }

    /**
     * Until this is called, getCaps returns null.
     */
    public void setCaps(SourceCapabilities caps) {
        this.caps = caps;
    }
}

package com.brabelia.common.comm.api;

import com.brabelia.common.comm.exception.CommunicationException;

/**
 * The server's side of one client's connection: messages are sent back to the client through it.
 */
public interface ClientConnection {

    /** @return a property of the connection (e.g. "connectionID"), or null */
    Object getConnectionProperty(String name);

    /** Sends a reply to the client; the key names the request it answers. */
    void send(Message message, String messageKey) throws CommunicationException;
}

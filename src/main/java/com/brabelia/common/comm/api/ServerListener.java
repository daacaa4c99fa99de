package com.brabelia.common.comm.api;

import com.brabelia.common.comm.exception.ApplicationException;

/**
 * Receives the messages that clients send to a server part: synchronous ones answered at once,
 * asynchronous ones answered later through {@link ClientConnection#send(Message, String)}.
 */
public interface ServerListener {

    void connectionAdded(ClientConnection connection);

    void connectionRemoved(ClientConnection connection);

    Message receive(ClientConnection connection, Message message) throws ApplicationException;

    void receive(ClientConnection connection, Message message, String messageKey);
}

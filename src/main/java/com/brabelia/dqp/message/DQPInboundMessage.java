package com.brabelia.dqp.message;

import com.brabelia.common.comm.api.Message;

/**
 * A message to the query server or to a connector manager.
 */
public abstract class DQPInboundMessage implements Message {

    /** @return 1 a request (atomic request for a connector), 9 a capabilities request, 10 an admin request */
    public abstract int getMessageType();

    public abstract RequestID getRequestID();
}

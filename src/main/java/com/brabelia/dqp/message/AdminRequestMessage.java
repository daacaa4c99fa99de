package com.brabelia.dqp.message;

/**
 * An administration request to a connector manager.
 */
public class AdminRequestMessage extends DQPInboundMessage {

    private int requestType;
    private Object msgParam;

    /** @param requestType 2 list the statistics, 3 the statistics of one request, 6 clear the cache */
    public AdminRequestMessage(int requestType, Object msgParam) {
        this.requestType = requestType;
        this.msgParam = msgParam;
    }

    public int getMessageType() {
        return 10;
    }

    public RequestID getRequestID() {
        return null;
    }

    public int getRequestType() {
        return requestType;
    }

    public Object getMsgParam() {
        return msgParam;
    }
}

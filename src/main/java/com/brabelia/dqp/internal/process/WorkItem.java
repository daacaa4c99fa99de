package com.brabelia.dqp.internal.process;

/**
 * The processing of one request, put on the server's work queue when the request has work to do.
 */
public interface WorkItem {

    /** @return the request the work belongs to */
    Object getRequestID();
}

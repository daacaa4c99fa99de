/*
 * Carries the answer to an administration request as one untyped object, set once when the message
 * is made.
 */
package com.brabelia.dqp.message;

import com.brabelia.common.comm.api.Message;

/**
 * The answer to an administration request.
 */
public class AdminResultsMessage implements Message {

    private Object results;

    public AdminResultsMessage(Object results) {
        this.results = results;
    }

    public Object getResults() {
        return results;
    }
}

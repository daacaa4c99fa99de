package com.brabelia.common.queue;

/**
 * Thrown when work is added to a queue that no longer takes work.
 */
public class QueueSuspendedException extends Exception {

    public QueueSuspendedException(String message) {
        super(message);
    }
}

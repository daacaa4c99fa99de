package com.brabelia.core;

/**
 * Thrown when the user cancels a long operation (e.g. through its progress monitor), to leave it
 * at once.
 */
public class UserCancelledException extends RuntimeException {

    public UserCancelledException() {
        super();
    }
}

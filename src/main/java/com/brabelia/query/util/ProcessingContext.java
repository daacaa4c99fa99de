package com.brabelia.query.util;

/**
 * What a join strategy reads of the context of the command it runs in.
 */
public interface ProcessingContext {

    /** @return the id of the client connection the command runs for */
    String getConnectionID();
}

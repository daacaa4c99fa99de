package com.brabelia.data.api;

import com.brabelia.data.exception.ConnectorException;

/**
 * A large value (CLOB or BLOB) kept by the connector side and read in chunks.
 */
public interface ValueReference {

    long getSize();

    ValueChunk createChunk(int start, int size) throws ConnectorException;
}

package com.brabelia.data.api;

import java.util.List;

import com.brabelia.data.exception.ConnectorException;

/**
 * A running command: its rows in batches. An update gives one row holding its count.
 */
public interface Execution {

    /** @return up to maxRows rows (each a List), fewer only for the last batch */
    List nextBatch(int maxRows) throws ConnectorException;

    void cancel() throws ConnectorException;

    void close() throws ConnectorException;
}

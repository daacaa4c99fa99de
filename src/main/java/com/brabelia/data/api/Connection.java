package com.brabelia.data.api;

import com.brabelia.data.exception.ConnectorException;
import com.brabelia.query.sql.lang.Command;

/**
 * A connection of a connector to its source. Commands sent through one connection share its
 * transaction.
 */
public interface Connection {

    ConnectorCapabilities getCapabilities() throws ConnectorException;

    /**
     * Starts a command (a query, insert, update or delete of the engine's language, in the names
     * of the physical model) on the source.
     */
    Execution execute(Command command) throws ConnectorException;

    void setAutoCommit(boolean autoCommit) throws ConnectorException;

    void commit() throws ConnectorException;

    void rollback() throws ConnectorException;

    void release();
}

package com.brabelia.data.api;

import com.brabelia.data.exception.ConnectorException;

/**
 * A connector: gives connections to one data source.
 */
public interface Connector {

    Connection getConnection(SecurityContext context) throws ConnectorException;
}

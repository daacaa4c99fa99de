package com.brabelia.data.jdbc;

import java.util.Properties;

import com.brabelia.data.api.Connection;
import com.brabelia.data.api.Connector;
import com.brabelia.data.api.SecurityContext;
import com.brabelia.data.exception.ConnectorException;

/**
 * The JDBC connector: runs the commands of one physical model on the database named by the model's
 * connection properties ("driver", "url", "user", "password").
 */
public class JDBCConnector implements Connector {

    private final String modelName;
    private final Properties properties;

    /**
     * @param modelName the physical model, whose name the command's group names start with
     * @param properties the model's connection properties
     */
    public JDBCConnector(String modelName, Properties properties) {
        this.modelName = modelName;
        this.properties = properties;
    }

    public Connection getConnection(SecurityContext context) throws ConnectorException {
        String driver = properties.getProperty("driver"); //$NON-NLS-1$
        if (driver != null && driver.length() > 0) {
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException e) {
                throw new ConnectorException(e, e.getMessage());
            }
        }
        return new JDBCConnection(modelName, properties);
    }
}

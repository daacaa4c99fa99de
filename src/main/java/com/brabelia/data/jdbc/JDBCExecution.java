/*
 * Runs one PreparedStatement built by JDBCConnection.execute and hands back its results in
 * batches. For an update, the first nextBatch call runs it and returns one row holding the update
 * count; later calls return an empty list. For a query, the first call runs it and keeps the
 * ResultSet. Each call then reads up to maxRows further rows and converts every column to the
 * engine's class listed in types, and an empty list marks the end. close closes the statement.
 */
package com.brabelia.data.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.brabelia.common.types.DataTypeManager;
import com.brabelia.common.types.TransformationException;
import com.brabelia.data.api.Execution;
import com.brabelia.data.exception.ConnectorException;

/**
 * A command running on a JDBC source: a query's rows read in batches, or an update's count.
 */
class JDBCExecution implements Execution {

    private final PreparedStatement statement;
    private final boolean query;
    /** the engine's types of the columns (Class) */
    private final List types;
    private ResultSet results;
    private boolean done;

    JDBCExecution(PreparedStatement statement, boolean query, List types) {
        this.statement = statement;
        this.query = query;
        this.types = types;
    }

    public List nextBatch(int maxRows) throws ConnectorException {
        List rows = new ArrayList();
        try {
            if (!query) {
                if (!done) {
                    // The update runs here rather than in the constructor. The done flag stops a
                    // second call from running it again.
                    rows.add(new ArrayList(Arrays.asList(new Object[] {Integer.valueOf(statement.executeUpdate())})));
                }
                done = true;
                return rows;
            }
            // The query is run only once, and later batches continue on the same ResultSet.
            if (results == null) {
                results = statement.executeQuery();
            }
            int columns = results.getMetaData().getColumnCount();
            // The size is checked before next(), so that no row is read and then dropped once the
            // batch is full. A maxRows of 0 or less returns an empty list without reading.
            while (rows.size() < maxRows && results.next()) {
                List row = new ArrayList(columns);
                for (int i = 1; i <= columns; i++) {
                    // A column beyond the projected types gets a null type.
                    Class type = i <= types.size() ? (Class) types.get(i - 1) : null;
                    // a date or time (with a time zone too) is read as the engine's class
                    row.add(DataTypeManager.transformValue(type != null && java.util.Date.class.isAssignableFrom(type) ? results.getObject(i, type) : results.getObject(i), type));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new ConnectorException(e, e.getMessage());
        } catch (TransformationException e) {
            throw new ConnectorException(e, e.getMessage());
        }
        return rows;
    }

    public void cancel() throws ConnectorException {
        try {
            statement.cancel();
        } catch (SQLException e) {
            throw new ConnectorException(e, e.getMessage());
        }
    }

    public void close() throws ConnectorException {
        try {
            statement.close();
        } catch (SQLException e) {
            throw new ConnectorException(e, e.getMessage());
        }
    }
}

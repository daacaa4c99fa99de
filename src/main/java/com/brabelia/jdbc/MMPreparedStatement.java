/*
 * Holds one SQL text and a list of parameter values set by 1-based index, and runs both through
 * the inherited execute(String, List), so each run is a new server request. The list is copied at
 * each run, so values set later do not change what was sent, and values stay for later runs until
 * clearParameters empties the list.
 */
package com.brabelia.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A statement of one command whose parameters (<code>?</code>) are set before it runs. Shown to
 * callers as a java.sql.PreparedStatement.
 */
public class MMPreparedStatement extends MMStatement {

    private final String sql;
    private final List parameterValues = new ArrayList();

    MMPreparedStatement(MMConnection connection, String sql) {
        super(connection);
        this.sql = sql;
    }

    public void setObject(int index, Object value) {
        // Pads with nulls up to the index: setObject(3, x) on an empty list gives [null, null, x];
        // an index below 1 makes set throw IndexOutOfBoundsException.
        while (parameterValues.size() < index) {
            parameterValues.add(null);
        }
        parameterValues.set(index - 1, value);
    }

    public void setString(int index, String value) {
        setObject(index, value);
    }

    public void setInt(int index, int value) {
        setObject(index, Integer.valueOf(value));
    }

    public void setNull(int index, int sqlType) {
        setObject(index, null);
    }

    public void clearParameters() {
        parameterValues.clear();
    }

    public boolean execute() throws SQLException {
        return execute(sql, new ArrayList(parameterValues));
    }

    public ResultSet executeQuery() throws SQLException {
        execute();
        return getResultSet();
    }

    public int executeUpdate() throws SQLException {
        execute();
        return getUpdateCount();
    }
}

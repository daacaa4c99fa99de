package com.brabelia.jdbc;

import com.brabelia.core.log.Logger;
import com.brabelia.dqp.message.RequestID;
import com.brabelia.dqp.message.RequestMessage;
import com.brabelia.dqp.message.ResultsMessage;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A statement of the embedded driver: each command is one request to the server, kept open (for
 * the LOB values of its results) until the next command or the close. Shown to callers as a
 * {@link com.brabelia.jdbc.api.Statement}.
 */
public class MMStatement {

    private static final Logger LOGGER = new Logger("com.brabelia.jdbc"); //$NON-NLS-1$
    private static long lastRequestID;

    final MMConnection connection;
    private RequestID requestID;
    private ResultSet resultSet;
    private int updateCount = -1;
    private Map planDescription;
    private SQLWarning warnings;

    MMStatement(MMConnection connection) {
        this.connection = connection;
    }

    private static synchronized RequestID nextRequestID() {
        return new RequestID(++lastRequestID);
    }

    public boolean execute(String sql) throws SQLException {
        return execute(sql, null);
    }

    /**
     * Runs a command with the values of its parameters (or null).
     * @return true when it gave a result set, false when an update count
     */
    boolean execute(String sql, List parameterValues) throws SQLException {
        closeRequest();
        RequestMessage request = new RequestMessage();
        request.setCommandString(sql);
        request.setParameterValues(parameterValues);
        request.setClientConnection(connection.session);
        this.requestID = nextRequestID();
        request.setRequestID(this.requestID);
        ResultsMessage results = (ResultsMessage)executeAsynchAndWait(request, true);
        if (results.getException() != null) {
            throw MMConnection.toSQLException(results.getException());
        }
        this.planDescription = results.getPlanDescription();
        if (results.getWarnings() != null) {
            for (Iterator i = results.getWarnings().iterator(); i.hasNext();) {
                Throwable warning = (Throwable)i.next();
                SQLWarning sqlWarning = new SQLWarning(warning.getMessage(), warning);
                if (this.warnings == null) {
                    this.warnings = sqlWarning;
                } else {
                    this.warnings.setNextWarning(sqlWarning);
                }
            }
        }
        if (results.isUpdateResult()) {
            // a multi-source model's update gives one count per source; a view's procedure may give null (ROWS_UPDATED = null), none
            this.updateCount = 0;
            for (Iterator i = results.getResults().iterator(); i.hasNext();) {
                Number count = (Number)((List)i.next()).get(0);
                this.updateCount += count == null ? 0 : count.intValue();
            }
            return false;
        }
        this.resultSet = MMResultSet.newInstance(this, results.getColumnNames(), results.getDataTypes(), results.getResults());
        return true;
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        execute(sql);
        return getResultSet();
    }

    public int executeUpdate(String sql) throws SQLException {
        execute(sql);
        return getUpdateCount();
    }

    public ResultSet getResultSet() {
        return this.resultSet;
    }

    public int getUpdateCount() {
        return this.updateCount;
    }

    public boolean getMoreResults() {
        this.resultSet = null;
        this.updateCount = -1;
        return false;
    }

    /**
     * @see com.brabelia.jdbc.api.Statement#getPlanDescription()
     */
    public Map getPlanDescription() {
        return this.planDescription;
    }

    public SQLWarning getWarnings() {
        return this.warnings;
    }

    public void clearWarnings() {
        this.warnings = null;
    }

    public void cancel() {
        if (this.requestID != null) {
            connection.server.cancelRequest(this.requestID);
        }
    }

    public Connection getConnection() {
        return (Connection)JDBCProxy.wrap(connection, new Class[] {Connection.class});
    }

    public void close() {
        closeRequest();
    }

    /**
     * Ends the server request of the last command: its results and LOB values go.
     */
    private void closeRequest() {
        if (this.requestID != null) {
            connection.server.closeRequest(this.requestID);
            this.requestID = null;
        }
        this.resultSet = null;
        this.updateCount = -1;
        this.planDescription = null;
        this.warnings = null;
    }

    /**
     * The id of the server request of the last command.
     */
    long getCurrentRequestID() {
        return this.requestID.getExecutionID();
    }

    Logger getLogger() {
        return LOGGER;
    }

    /**
     * Sends a request to the embedded server and waits for its results: a command, or a LOB chunk
     * or length of the last command's results.
     */
    Object executeAsynchAndWait(RequestMessage request, boolean waitForResults) {
        return connection.server.executeRequest(request);
    }
}

/*
 * Presents one server session on one VDB as a JDBC Connection through a proxy made by
 * JDBCProxy.wrap; the statements it creates reach the server and session through its package
 * fields. Transaction calls pass the session straight to the server, and server errors become
 * SQLExceptions through toSQLException, which statements also use. After close, each method that
 * calls checkOpen throws, while getAutoCommit, isClosed, getMetaData and getSchemas still answer.
 */
package com.brabelia.jdbc;

import com.brabelia.api.exception.BrabeLiaException;
import com.brabelia.common.comm.api.ClientConnection;
import com.brabelia.dqp.internal.process.DQPCore;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A connection of the embedded driver: one session of the server on one VDB, with its own
 * transaction. Shown to callers as a java.sql.Connection (and its metadata as DatabaseMetaData).
 */
public class MMConnection {

    final DQPCore server;
    final ClientConnection session;
    private final String vdbName;
    /**
     * Kept locally so getAutoCommit needs no server call; it starts true and changes only after
     * the server accepts the new mode.
     */
    private boolean autoCommit = true;
    private boolean closed;

    MMConnection(DQPCore server, ClientConnection session, String vdbName) {
        this.server = server;
        this.session = session;
        this.vdbName = vdbName;
    }

    /**
     * @return the error as a SQLException, with the SQL state and code of the source's
     * SQLException that caused it, if one did
     */
    static SQLException toSQLException(Throwable error) {
        Throwable source = error;
        // Walks the cause chain to the first SQLException, so its SQL state and error code survive
        // wrapping; for example, a server error caused by an SQLException with state S and code 17
        // becomes a new SQLException with the outer message, state S and code 17.
        while (source != null && !(source instanceof SQLException)) {
            source = source.getCause();
        }
        // When no cause is an SQLException, the state and code stay unset.
        return source == null ? new SQLException(error.getMessage(), error)
            : new SQLException(error.getMessage(), ((SQLException)source).getSQLState(), ((SQLException)source).getErrorCode(), error);
    }

    static Connection newInstance(DQPCore server, ClientConnection session, String vdbName) {
        return (Connection)JDBCProxy.wrap(new MMConnection(server, session, vdbName), new Class[] {Connection.class});
    }

    public java.sql.Statement createStatement() throws SQLException {
        checkOpen();
        // Exposed as the extended Statement interface so callers can cast to it and read the plan
        // description.
        return (java.sql.Statement)JDBCProxy.wrap(new MMStatement(this), new Class[] {com.brabelia.jdbc.api.Statement.class});
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        checkOpen();
        // Both interfaces are given, so the prepared statement can also be cast to the extended
        // Statement.
        return (PreparedStatement)JDBCProxy.wrap(new MMPreparedStatement(this, sql),
                                                 new Class[] {PreparedStatement.class, com.brabelia.jdbc.api.Statement.class});
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        try {
            server.setAutoCommit(session, autoCommit);
        } catch (BrabeLiaException e) {
            throw toSQLException(e);
        }
        // Set only after the server call returns, so a failed change leaves the old flag.
        this.autoCommit = autoCommit;
    }

    public boolean getAutoCommit() {
        return autoCommit;
    }

    public void commit() throws SQLException {
        checkOpen();
        try {
            server.commit(session);
        } catch (BrabeLiaException e) {
            throw toSQLException(e);
        }
    }

    public void rollback() throws SQLException {
        checkOpen();
        try {
            server.rollback(session);
        } catch (BrabeLiaException e) {
            throw toSQLException(e);
        }
    }

    public void close() {
        if (!closed) {
            // Marked closed first, so a second close does nothing and the session is released
            // once.
            closed = true;
            server.closeConnection(session);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * The connection's metadata: this object shown as DatabaseMetaData.
     */
    public DatabaseMetaData getMetaData() {
        // Wraps this same object, so DatabaseMetaData calls such as getSchemas land on the methods
        // below.
        return (DatabaseMetaData)JDBCProxy.wrap(this, new Class[] {DatabaseMetaData.class});
    }

    /**
     * The schemas of the connection (DatabaseMetaData): one, named after the VDB.
     */
    public ResultSet getSchemas() {
        List row = new ArrayList();
        row.add(vdbName);
        return MMResultSet.newInstance(null, new String[] {"TABLE_SCHEM"}, new String[] {"string"}, //$NON-NLS-1$ //$NON-NLS-2$
                                       Collections.singletonList(row));
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException(JDBCPlugin.Util.getString("MMConnection.closed")); //$NON-NLS-1$
        }
    }
}

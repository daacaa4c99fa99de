/*
 * Holds the shell's single JDBC connection and current statement, with the driver, URL and
 * statement limits that the commands share. createConnection loads the driver class and opens a
 * connection from the URL, closing any earlier connection first. getStatement replaces the
 * previous statement with a new one configured from the stored timeout, max rows and fetch size.
 * closeConnection resets those limits and clears the cached VDB name, which getVDBName otherwise
 * reads lazily from schema metadata. setToolShell must be called before any close or connect that
 * can fail, because errors are printed through the shell.
 */
package com.brabelia.tools.toolshell.database;

import com.brabelia.tools.toolshell.CommandContext;
import com.brabelia.tools.toolshell.ToolShell;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseConnectionContext implements CommandContext {
    
    private Connection connection;
    private Statement statement;
    private String url;
    private String driver;
    /**
     * -1 means unset: getStatement leaves the driver default in place for each limit still at -1.
     */
    private int queryTimeout = -1;
    private int maxRows = -1;
    private int fetchSize = -1;
    /**
     * Empty means the name is not yet known; getVDBName fills it from metadata on demand.
     */
    private String vdbName = ""; //$NON-NLS-1$
    private boolean useLazyConnections = false;
    private ToolShell toolShell;
    private String dqpHome;
    private String dqpProperties;

    public DatabaseConnectionContext() {
    }

    /**
     * Get the <code>Connection</code> that should be used.
     * If lazy connections are enabled, a URL is set and no connection exists, one is created.
     */
    public Connection getConnection() throws SQLException, ClassNotFoundException{
        // A connection is opened only when lazy mode is on, none is open and a URL has been set;
        // otherwise the current field, possibly null, is returned.
        if (useLazyConnections && this.connection == null && this.url != null){
            createConnection();
        }
        return this.connection;
    }
    
    public Statement getStatement() throws SQLException{
        // Each call closes the previous statement, so a caller must be done with one statement
        // before asking for another. An open connection is required, since this method never opens
        // one lazily.
        closeStatement();
        this.statement = connection.createStatement();
        // For example, after setQueryTimeout(30) the new statement gets a 30-second timeout; a
        // value of -1 leaves the timeout untouched.
        if (this.queryTimeout != -1) {
            this.statement.setQueryTimeout(queryTimeout);
        }
        if (this.maxRows != -1) {
        	this.statement.setMaxRows(maxRows);
        }
        if (this.fetchSize != -1) {
        	this.statement.setFetchSize(fetchSize);
        }
        return this.statement;
    }

    public void closeStatement() {
        try {
            if (this.statement != null){
                this.statement.close();
            }
        } catch (SQLException e){
            toolShell.printlnSQLException(e);
        } finally {
        	// The field is cleared even when close fails, so a failed statement is never handed
        	// out again.
        	this.statement = null;
        }
    }

    /**
     * Always create a new <code>Connection</code>; closing any previously open one.
     */
    public void createConnection() throws SQLException, ClassNotFoundException{
        try {
            // The old connection is closed before the driver loads, so a failed connect leaves the
            // context disconnected.
            closeConnection();
            // Loading the driver class by name is the usual way to let it register with
            // DriverManager before getConnection.
            Class.forName(driver);
            this.connection = DriverManager.getConnection(url);
        } catch (SQLException e){
            // Errors are printed through the shell and then rethrown so callers can stop.
            toolShell.printlnSQLException(e);
            throw e;
        } catch (ClassNotFoundException e) {
            toolShell.printlnException(e);
            throw e;
        }
    }
    
    /**
     * Uses the last schema name reported by the connection's metadata as the VDB name.
     */
    private void initializeVDBNameFromMetaData() {
        // Every schema row is read and the last one wins. With no rows, the name is set to empty.
        // A SQLException leaves the name unchanged, and without a connection nothing is set.
        String schemaName = ""; //$NON-NLS-1$
        try {
            if ( connection != null ) {
                ResultSet rs = this.connection.getMetaData().getSchemas();
                if ( rs != null ) {
                    while (rs.next()) {
                        schemaName = rs.getString(1);
                    }
                    rs.close();
                }
                setVDBName(schemaName);
            }
        }
        catch ( SQLException err ) {
        }
    }
    
    public void closeConnection(){
        if (this.connection != null){
            closeStatement();
            // The limits return to unset only when an open connection is closed, so they don't
            // carry over to the next connect.
            this.queryTimeout = -1;
            this.maxRows = -1;
            this.fetchSize = -1;
            try {
                this.connection.close();
            } catch (SQLException e){
                toolShell.printlnSQLException(e);            	
            } finally {
                this.connection = null;      	
            }
            // Clearing the name makes the next getVDBName query the new connection's metadata.
            vdbName = ""; //$NON-NLS-1$
        }
    }
    
    public String getDriver(){
        return this.driver;
    }
    
    public String getURL(){
        return this.url;
    }
    
    public void setDriver(String string){
        this.driver = string;
    }

    public void setURL(String string){
        this.url = string;
    }

    public void setQueryTimeout(int secs){
        this.queryTimeout = secs;
    }

    public void setMaxRows(int rows) {
        this.maxRows = rows;
    }

    public void setFetchSize(int size) {
    	this.fetchSize = size;
    }

    public int getQueryTimeout() {
        return this.queryTimeout;
    }

    public int getMaxRows() {
        return this.maxRows;
    }

	public int getFetchSize() {
		return this.fetchSize;
	}

    public String getVDBName() {
        // While the name stays empty, for example with no connection or no schemas, every call
        // repeats the metadata lookup.
        if ( vdbName == null || vdbName.length() == 0) {
            initializeVDBNameFromMetaData();
        }
        return this.vdbName;
    }
    
    private void setVDBName(String vdbName) {
        this.vdbName = vdbName;
    }
    
    public boolean getUseLazyConnections(){
        return this.useLazyConnections;
    }
    public void setUseLazyConnections(boolean useLazyConnections){
        this.useLazyConnections = useLazyConnections;
    }
    
    public void setToolShell(ToolShell ts){
        this.toolShell = ts;
    }
    
    public String getDQPProperties() {
        if (this.dqpProperties != null) {
            return this.dqpProperties;
        }
        // Without a path set, builds the file path from dqpHome. If dqpHome is null, the file
        // resolves against the working directory.
        File f = new File(this.dqpHome,"mm.properties"); //$NON-NLS-1$
        return f.getAbsolutePath();
    }

    /**
     * @param path the full path of the mm.properties file of the embedded server
     */
    public void setDQPProperties(String path) {
        this.dqpProperties = path;
    }

    public void setDQPHome(String home) {
        this.dqpHome = home;
    }

    public String getDQPHome() {
        return dqpHome;
    }
    
    /**
     * @see com.brabelia.tools.toolshell.CommandContext#close()
     */
    public void close() {
        // closeConnection closes the statement only when a connection exists, so the first call
        // covers a statement left without a connection. Any exception is ignored, so close never
        // throws.
        try {
            closeStatement();
            closeConnection();
        } catch(Exception e) {
            // ignore
        }
    }

}

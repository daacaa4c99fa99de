package com.brabelia.jdbc;

import com.brabelia.api.exception.BrabeLiaException;
import com.brabelia.dqp.internal.process.DQPCore;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver of the embedded server, running in the same JVM. Its URL names the VDB and the
 * server's properties file: <code>jdbc:brabelia:&lt;VDB&gt;@mmrofile:&lt;path of mm.properties&gt;;dqp.classpath=</code>.
 * The VDB name <code>Admin</code> gives the administrative connection.
 */
public class EmbeddedDriver implements Driver {

    static final String URL_PREFIX = "jdbc:brabelia:"; //$NON-NLS-1$
    static final String FILE_KEY = "@mmrofile:"; //$NON-NLS-1$

    static {
        try {
            DriverManager.registerDriver(new EmbeddedDriver());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        int at = url.indexOf(FILE_KEY);
        String vdbName = url.substring(URL_PREFIX.length(), at);
        String path = url.substring(at + FILE_KEY.length());
        // the path may hold ':' (drive letters); the options follow the first ';'
        int end = path.indexOf(';');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        try {
            DQPCore server = DQPCore.getInstance(path);
            return MMConnection.newInstance(server, server.connect(vdbName), vdbName);
        } catch (BrabeLiaException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX) && url.indexOf(FILE_KEY) > URL_PREFIX.length();
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 5;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}

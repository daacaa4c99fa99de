package com.brabelia.dqp.tools.mmshell;

import com.brabelia.tools.toolshell.database.DatabaseConnectionContext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The context of the administrative connection to the embedded server: a database connection
 * context on the "Admin" URL that the MMShell sets up.
 */
public class EmbeddedAdminContext extends DatabaseConnectionContext {

    /**
     * Returns the admin connection, opening it on first use.
     * @throws ClassNotFoundException when the embedded driver is not on the class path; it is
     *         looked up first, so that this fails without a message
     */
    public Connection getAdmin() throws SQLException, ClassNotFoundException {
        Class.forName(getDriver());
        return getConnection();
    }
}

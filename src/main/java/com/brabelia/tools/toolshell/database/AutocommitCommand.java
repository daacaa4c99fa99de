/*
 * Command that switches auto-commit on the shared JDBC connection on or off according to its
 * single argument. It fetches the connection first, which can open one when lazy connections are
 * on. It then consumes the command word and requires an argument. If no connection is open, it
 * reports that. Otherwise it compares the trimmed, lowercased argument with bundle words for on
 * and off. SQL and driver-loading errors are printed, and the shell continues.
 */
package com.brabelia.tools.toolshell.database;

import com.brabelia.tools.ToolsPlugin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class AutocommitCommand extends DatabaseConnectionCommandImpl {

    /**
     * These values are compared with a lowercased, trimmed argument, so they can only match if the
     * bundle text is itself lowercase.
     */
    private static final String AUTOCOMMIT_ON = ToolsPlugin.Util.getString("AutocommitCommand.autocommit_on"); //$NON-NLS-1$
    private static final String AUTOCOMMIT_OFF = ToolsPlugin.Util.getString("AutocommitCommand.autocommit_off"); //$NON-NLS-1$
    private static final String ILLEGAL_ARGUMENT_STRING = ToolsPlugin.Util.getString("AutocommitCommand.error_missing_argument"); //$NON-NLS-1$
    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(Iterator)
     */
    public boolean executeCommand(Iterator argIter){

        try {
            // Because the connection is fetched before the arguments are checked, lazy connection
            // mode can open a connection even when the argument turns out to be missing.
            Connection connection = getDatabaseConnectionContext().getConnection();

            argIter.next(); // The autocommit command 

            if (!argIter.hasNext()){
                // IllegalArgumentException isn't caught here, so a missing argument leaves this
                // method by exception.
                throw new IllegalArgumentException(ILLEGAL_ARGUMENT_STRING); 
            }

            if (connection == null){
                printlnError(NOT_CONNECTED_ERROR_STRING);
                return true;
            }

            String autoCommit = (String)argIter.next();

            // For example, " ON " becomes "on" before comparison. A value that matches neither
            // word leaves auto-commit unchanged and prints nothing.
            if (autoCommit.toLowerCase().trim().equals(AUTOCOMMIT_ON)){
                connection.setAutoCommit(true);
            } else if (autoCommit.toLowerCase().trim().equals(AUTOCOMMIT_OFF)){
                connection.setAutoCommit(false);
            }

        } catch (SQLException e) {
            printlnSQLException(e);
        } catch (ClassNotFoundException e) {
            printlnException(e);
        }

        return true;
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getCommandName()
     */
    public String getCommandName() {
        return ToolsPlugin.Util.getString("AutocommitCommand.command_name"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getLongHelp()
     */
    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("AutocommitCommand.longHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getShortHelp()
     */
    public String getShortHelp() {
        return ToolsPlugin.Util.getString("AutocommitCommand.shortHelp"); //$NON-NLS-1$
    }
    /**
     * @see com.brabelia.tools.toolshell.Command#getArgHelp()
     */

    public String getArgHelp() {
        return ToolsPlugin.Util.getString("AutocommitCommand.argHelp");
    }

}

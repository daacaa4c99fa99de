/*
 * Command that commits the current transaction on the shared connection. When no connection is
 * available, it prints the not-connected error instead. Arguments after the command word are
 * ignored.
 */
package com.brabelia.tools.toolshell.database;

import com.brabelia.tools.ToolsPlugin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class CommitCommand extends DatabaseConnectionCommandImpl {

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(Iterator)
     */
    public boolean executeCommand(Iterator argIter) {
        try {
            // getConnection may open a connection when lazy connections are on and a URL is set,
            // so the commit can run on a freshly opened connection.
            Connection connection = getDatabaseConnectionContext().getConnection();

            if (connection == null){
                printlnError(NOT_CONNECTED_ERROR_STRING);
            } else {
                connection.commit();
            }

        } catch (SQLException e) {
            // Failures while connecting or committing are printed rather than thrown, so the shell
            // continues.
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
        return ToolsPlugin.Util.getString("CommitCommand.command_name"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getLongHelp()
     */
    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("CommitCommand.longHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getShortHelp()
     */
    public String getShortHelp() {
        return ToolsPlugin.Util.getString("CommitCommand.shortHelp"); //$NON-NLS-1$
    }
    /**
     * @see com.brabelia.tools.toolshell.Command#getArgHelp()
     */

    public String getArgHelp() {
        return ToolsPlugin.Util.getString("CommitCommand.argHelp");
    }

}

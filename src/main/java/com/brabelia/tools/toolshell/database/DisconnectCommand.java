/*
 * Command that closes the shared statement and connection, printing the not-connected error first
 * when there was no connection. The closes run in a finally block, so they happen whether the
 * check finds a connection, finds none or throws.
 */
package com.brabelia.tools.toolshell.database;

import com.brabelia.tools.ToolsPlugin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class DisconnectCommand extends DatabaseConnectionCommandImpl {

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(Iterator)
     */
    public boolean executeCommand(Iterator argIter){
        DatabaseConnectionContext dcContext = getDatabaseConnectionContext();       

        try {
            // Lazy connections are off for this check, so it opens no connection just to close it.
            boolean lazy = dcContext.getUseLazyConnections();
            dcContext.setUseLazyConnections(false);
            Connection connection = dcContext.getConnection();
            // With lazy mode off, getConnection only returns the current field, so this restore is
            // always reached.
            dcContext.setUseLazyConnections(lazy);

            if (connection == null){
                printlnError(NOT_CONNECTED_ERROR_STRING);                
            }
        } catch (SQLException e){
            printlnSQLException(e);        	
        } catch (ClassNotFoundException e) {
            printlnException(e);
        } finally {
            // closeConnection skips the statement when no connection is open, so the statement is
            // closed separately first.
            dcContext.closeStatement();
            dcContext.closeConnection();
        }
        
        // The shell continues even when nothing was connected.
        return true;
    }



    /**
     * @see com.brabelia.tools.toolshell.Command#getCommandName()
     */
    public String getCommandName() {
        return ToolsPlugin.Util.getString("DisconnectCommand.commandName"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getLongHelp()
     */
    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("DisconnectCommand.longHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getShortHelp()
     */
    public String getShortHelp() {
        return ToolsPlugin.Util.getString("DisconnectCommand.shortHelp"); //$NON-NLS-1$
    }
    /**
     * @see com.brabelia.tools.toolshell.Command#getArgHelp()
     */

    public String getArgHelp() {
        return ToolsPlugin.Util.getString("DisconnectCommand.argHelp");
    }

}

/*
 * Command that takes a driver class name and a URL and stores both in the shared
 * DatabaseConnectionContext. It then opens a new connection, which replaces any existing one. A
 * missing argument raises IllegalArgumentException. SQL and driver-loading errors are swallowed
 * here because createConnection has already printed them.
 */
package com.brabelia.tools.toolshell.database;

import com.brabelia.tools.ToolsPlugin;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class ConnectCommand extends DatabaseConnectionCommandImpl {

    private static final String MISSING_DRIVER_ERROR_STRING = ToolsPlugin.Util.getString("ConnectCommand.error_missing_driver_class"); //$NON-NLS-1$
    private static final String MISSING_URL_ERROR_STRING = ToolsPlugin.Util.getString("ConnectCommand.error_missing_url"); //$NON-NLS-1$

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(Iterator)
     */
    public boolean executeCommand(Iterator argIter){
        
        try {
            // The connect command            
            argIter.next();
            
            // Arguments are positional: with the entry "connect D U", driver is D and url is U.
            // Words after the URL are ignored.
            if (!argIter.hasNext()){
                throw new IllegalArgumentException(MISSING_DRIVER_ERROR_STRING);
            }            
            String driver = (String)argIter.next();
            
            if (!argIter.hasNext()){
                throw new IllegalArgumentException(MISSING_URL_ERROR_STRING);
            }                        
            String url    = (String)argIter.next();

            DatabaseConnectionContext dcContext = 
                getDatabaseConnectionContext();

            // Driver and URL are stored before connecting, so they remain in the context even if
            // the connection fails, and a later lazy connection reuses them.
            dcContext.setDriver(driver);
            dcContext.setURL(url);
            // createConnection closes any previous connection before opening the new one.
            dcContext.createConnection();

        } catch (SQLException e1) {
            // already reported by the connection context
        } catch (ClassNotFoundException e1) {
            // already reported by the connection context
        }

        return true;
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getCommandName()
     */
    public String getCommandName() {
        return ToolsPlugin.Util.getString("ConnectCommand.commandName"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getLongHelp()
     */
    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("ConnectCommand.longHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getShortHelp()
     */
    public String getShortHelp() {
        return ToolsPlugin.Util.getString("ConnectCommand.shortHelp"); //$NON-NLS-1$
    }
    /**
     * @see com.brabelia.tools.toolshell.Command#getArgHelp()
     */

    public String getArgHelp() {
        return ToolsPlugin.Util.getString("ConnectCommand.argHelp");
    }

    
}

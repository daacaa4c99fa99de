package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.tools.toolshell.database.SQLCommandImpl;

import java.util.List;

/**
 * Runs a SQL UPDATE statement, typed whole, on the shell's connection (the open VDB's, or the
 * one made with connect).
 */
public class ExtendedUpdateCommand extends SQLCommandImpl {

    /**
     * @see com.brabelia.tools.toolshell.Command#getCommandName()
     */
    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("ExtendedUpdateCommand.commandName"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getArgHelp()
     */
    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("ExtendedUpdateCommand.argHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getShortHelp()
     */
    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("ExtendedUpdateCommand.shortHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getLongHelp(List)
     */
    public String getLongHelp(List sourceNames) {
        return DQPToolsPlugin.UTIL.getString("ExtendedUpdateCommand.longHelp"); //$NON-NLS-1$
    }

}

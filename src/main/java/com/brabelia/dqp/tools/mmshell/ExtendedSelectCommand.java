package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.tools.toolshell.database.SQLCommandImpl;

import java.util.List;

/**
 * Runs a SQL SELECT statement, typed whole, on the shell's connection (the open VDB's, or the
 * one made with connect).
 */
public class ExtendedSelectCommand extends SQLCommandImpl {

    /**
     * @see com.brabelia.tools.toolshell.Command#getCommandName()
     */
    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("ExtendedSelectCommand.commandName"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getArgHelp()
     */
    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("ExtendedSelectCommand.argHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getShortHelp()
     */
    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("ExtendedSelectCommand.shortHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getLongHelp(List)
     */
    public String getLongHelp(List sourceNames) {
        return DQPToolsPlugin.UTIL.getString("ExtendedSelectCommand.longHelp"); //$NON-NLS-1$
    }

}

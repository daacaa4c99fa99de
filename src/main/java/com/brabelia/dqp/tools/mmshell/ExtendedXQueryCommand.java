package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.tools.toolshell.database.SQLCommandImpl;

import java.util.List;

/**
 * Runs an XQuery command (XQUERY followed by the XQuery text), typed whole on one line, on the
 * shell's connection (the open VDB's, or the one made with connect).
 */
public class ExtendedXQueryCommand extends SQLCommandImpl {

    /**
     * @see com.brabelia.tools.toolshell.Command#getCommandName()
     */
    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("ExtendedXQueryCommand.commandName"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getArgHelp()
     */
    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("ExtendedXQueryCommand.argHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getShortHelp()
     */
    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("ExtendedXQueryCommand.shortHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getLongHelp(List)
     */
    public String getLongHelp(List sourceNames) {
        return DQPToolsPlugin.UTIL.getString("ExtendedXQueryCommand.longHelp"); //$NON-NLS-1$
    }

}

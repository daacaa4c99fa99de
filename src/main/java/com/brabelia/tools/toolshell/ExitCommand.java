/*
 * Command that closes the tool shell and returns EXIT, which tells the ToolShell to terminate. Its
 * help texts come from the tools message bundle.
 */
package com.brabelia.tools.toolshell;

import com.brabelia.tools.ToolsPlugin;

import java.util.Iterator;
import java.util.List;

public class ExitCommand extends ToolCommandImpl {
    
    /**
     * Alternate command words, resolved from the bundle once at class load.
     */
    public static final String BYE_COMMAND_STRING = ToolsPlugin.Util.getString("ExitCommand.command_bye"); //$NON-NLS-1$
    public static final String QUIT_COMMAND_STRING = ToolsPlugin.Util.getString("ExitCommand.command_quit"); //$NON-NLS-1$


    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(Iterator)
     */
    public boolean executeCommand(Iterator argIter) throws Exception {
        // Closing happens before the return, so an exception from close propagates and EXIT is not
        // returned.
        toolShell.close();
        // EXIT is false, the value the shell treats as a request to stop.
        return EXIT;
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getCommandName()
     */
    public String getCommandName() {
        return ToolsPlugin.Util.getString("ExitCommand.commandName"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getLongHelp()
     */
    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("ExitCommand.longHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getShortHelp()
     */
    public String getShortHelp() {
        return ToolsPlugin.Util.getString("ExitCommand.shortHelp"); //$NON-NLS-1$
    }
    /**
     * @see com.brabelia.tools.toolshell.Command#getArgHelp()
     */

    public String getArgHelp() {
        return ToolsPlugin.Util.getString("ExitCommand.argHelp");
    }

}

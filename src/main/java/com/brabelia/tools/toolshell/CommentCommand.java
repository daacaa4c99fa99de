/*
 * Command that accepts a line and does nothing with it, returning true so the shell continues. Its
 * name and long help come from the tools message bundle, and it offers no short or argument help.
 */
package com.brabelia.tools.toolshell;

import com.brabelia.tools.ToolsPlugin;

import java.util.Iterator;
import java.util.List;

public class CommentCommand extends ToolCommandImpl {

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(Iterator)
     */
    public boolean executeCommand(Iterator argIter){

        // All arguments are ignored, and the iterator is left unconsumed.
        return true;
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getCommandName()
     */
    public String getCommandName() {
        return ToolsPlugin.Util.getString("CommentCommand.commandName"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getLongHelp()
     */
    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("CommentCommand.longHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getShortHelp()
     */
    public String getShortHelp() {
        // Null means this command has no short help text.
        return null;
    }
    /**
     * @see com.brabelia.tools.toolshell.Command#getArgHelp()
     */

    public String getArgHelp() {
        return null;
    }

}

/*
 * Command that prints an error built from the entered words and returns true, so the shell
 * continues. Its name is the literal string "null", and it has no short or argument help.
 */
package com.brabelia.tools.toolshell;

import com.brabelia.tools.ToolsPlugin;
import com.brabelia.tools.toolshell.parser.CommandIterator;

import java.util.Iterator;
import java.util.List;

public class BadCommand extends ToolCommandImpl {

    /**
     * The text "null" is the command name here, not a null reference.
     */
    public static final String BAD_COMMAND_STRING = "null"; //$NON-NLS-1$
    
    private String createErrorMessage(Iterator argIter) {
        
        // The iterator is passed on without skipping the first word, so every entered word goes
        // into the message.
        return ToolsPlugin.Util.getString("BadCommand.error_bad_command", //$NON-NLS-1$
                    CommandIterator.wordsToString(argIter));
    }
    
    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(Iterator)
     */
    public boolean executeCommand(Iterator argIter) {
        
        printlnError(createErrorMessage(argIter));

        return true;
    }

    /**
     * @see com.brabelia.tools.toolshell.CommandImpl#getCommandName()
     */
    public String getCommandName() {
        return BAD_COMMAND_STRING;
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getLongHelp()
     */
    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("BadCommand.help"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getShortHelp()
     */
    public String getShortHelp() {
        // Null means no short help is offered, so callers of getShortHelp must handle null.
        return null;
    }
    /**
     * @see com.brabelia.tools.toolshell.Command#getArgHelp()
     */

    public String getArgHelp() {
        return null;
    }
}

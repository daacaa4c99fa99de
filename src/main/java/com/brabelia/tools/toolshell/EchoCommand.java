/*
 * Command that prints the words after its own name as one verbose line and lets the shell
 * continue. Its name and all of its help texts come from the tools message bundle.
 */
package com.brabelia.tools.toolshell;

import com.brabelia.tools.ToolsPlugin;
import com.brabelia.tools.toolshell.parser.CommandIterator;

import java.util.Iterator;
import java.util.List;

public class EchoCommand extends ToolCommandImpl {

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(Iterator)
     */
    public boolean executeCommand(Iterator argIter) {
        
        // Skips the command word so only the arguments are echoed. For example, "echo hello world"
        // prints "hello world". On an empty iterator, Iterator.next throws NoSuchElementException.
        argIter.next();
        // When no words follow the command word, the message is whatever wordsToString makes of an
        // exhausted iterator.
        String message = CommandIterator.wordsToString(argIter);
        printlnVerbose(message);
        
        return true;
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getCommandName()
     */
    public String getCommandName() {
        return ToolsPlugin.Util.getString("EchoCommand.commandName"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getLongHelp()
     */
    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("EchoCommand.longHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getShortHelp()
     */
    public String getShortHelp() {
        return ToolsPlugin.Util.getString("EchoCommand.shortHelp"); //$NON-NLS-1$
    }
    /**
     * @see com.brabelia.tools.toolshell.Command#getArgHelp()
     */

    public String getArgHelp() {
        return ToolsPlugin.Util.getString("EchoCommand.argHelp");
    }

}

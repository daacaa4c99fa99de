/*
 * Implements the run command. The words after the command word are joined into a file name, and
 * when it starts with a double or single quote its first and last characters are dropped. The
 * shell's runCommandFile then runs the file once the path is checked to be an existing file. A
 * missing argument or file prints an error instead, and each path returns true.
 */
package com.brabelia.tools.toolshell;

import com.brabelia.tools.ToolsPlugin;
import com.brabelia.tools.toolshell.parser.CommandIterator;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * <code>run &lt;file&gt;</code> runs the command lines of a script file in the shell.
 */
public class ScriptFileCommand extends ToolCommandImpl {

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(Iterator)
     */
    public boolean executeCommand(Iterator argIter) throws Exception {
        // Skips the command word
        argIter.next();
        // With no file name, an error is printed and nothing runs.
        if (!argIter.hasNext()) {
            printlnError(ToolsPlugin.Util.getString("ScriptFileCommand.error_missing_file")); //$NON-NLS-1$
            return true;
        }
        // Joining the remaining words lets a file name that the shell split at spaces be used
        // whole.
        String fileName = CommandIterator.wordsToString(argIter);
        // For example "my dir/a.txt" becomes my dir/a.txt; the length check leaves a lone quote
        // character as it is.
        if (fileName.length() > 1 && (fileName.charAt(0) == '"' || fileName.charAt(0) == '\'')) {
            fileName = fileName.substring(1, fileName.length() - 1);
        }
        // isFile is false for a directory as well as a missing path, so both are reported here.
        if (!new File(fileName).isFile()) {
            printlnError(ToolsPlugin.Util.getString("ScriptFileCommand.error_no_file", fileName)); //$NON-NLS-1$
            return true;
        }
        // The file's lines are handed to the shell to run.
        toolShell.runCommandFile(fileName);
        return true;
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getCommandName()
     */
    public String getCommandName() {
        return ToolsPlugin.Util.getString("ScriptFileCommand.commandName"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getLongHelp(List)
     */
    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("ScriptFileCommand.longHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getShortHelp()
     */
    public String getShortHelp() {
        return ToolsPlugin.Util.getString("ScriptFileCommand.shortHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getArgHelp()
     */
    public String getArgHelp() {
        return ToolsPlugin.Util.getString("ScriptFileCommand.argHelp"); //$NON-NLS-1$
    }
}

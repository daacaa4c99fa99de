package com.brabelia.tools.toolshell;

import java.util.Iterator;
import java.util.List;

/**
 * BlankCommand is <code>Command</code> that does nothing.
 */
public class BlankCommand extends ToolCommandImpl {

    /**
	 * @see com.brabelia.tools.toolshell.Command#executeCommand(Iterator)
	 */
    public boolean executeCommand(Iterator argIter) {
        return true;
    }
/**
 * @see com.brabelia.tools.toolshell.Command#getCommandName()
 */
    public String getCommandName() {
        return ""; //$NON-NLS-1$
    }
/**
 * @see com.brabelia.tools.toolshell.Command#getLongHelp()
 */
    public String getLongHelp(List argList) {
        return null;
    }
/**
 * @see com.brabelia.tools.toolshell.Command#getShortHelp()
 */
    public String getShortHelp() {
        return null;
    }
    
    /**
     * @see com.brabelia.tools.toolshell.Command#getArgHelp()
     */
    public String getArgHelp() {
        return null;
    }

}

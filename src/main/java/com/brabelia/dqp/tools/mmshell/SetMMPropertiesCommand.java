/*
 * Merges property pairs given as command arguments into the properties file named by the
 * mm.properties system property, saves that file and echoes the pairs. The help text and command
 * name come from the plugin's resource strings.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class SetMMPropertiesCommand extends EmbeddedAdminCommandImpl {

    /**
     * @see com.brabelia.tools.toolshell.CommandImpl#executeCommand(java.util.Iterator)
     */
    public boolean executeCommand(Iterator argIter) {
        // Skip past the command words
        argIter.next();
        argIter.next();
        // The property arguments begin at the fourth token, so three tokens are consumed first;
        // with fewer tokens, next() throws NoSuchElementException.
        argIter.next();

        Properties addedProperties = getPropertiesFromArguments(argIter);

        try {
            String path = System.getProperty(MMShell.MM_PROPERTIES);
            // If the system property is unset, nothing is saved, yet the message and properties
            // below are still printed.
            if (path != null) {
                Properties mmProperties = PropertyUtil.loadProperties(path);
                // putAll overwrites existing keys, so a file holding a=1 with argument a=2 ends up
                // with a=2.
                mmProperties.putAll(addedProperties);
                PropertyUtil.saveProperties(path, mmProperties);
            }
            printlnVerbose(DQPToolsPlugin.UTIL.getString("SetMMPropertiesCommand.set_mm_properties")); //$NON-NLS-1$
            printlnProperties(addedProperties);
        } catch (Exception e) {
            // Load or save errors are printed, not thrown, and true is still returned.
            printlnException(e);
        }

        return true;
    }

    /**
     * @see com.brabelia.tools.toolshell.CommandImpl#getCommandName()
     */
    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("SetMMPropertiesCommand.commandName"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.CommandImpl#getLongHelp(java.util.List)
     */
    public String getLongHelp(List args) {
        return DQPToolsPlugin.UTIL.getString("SetMMPropertiesCommand.longHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.CommandImpl#getShortHelp()
     */
    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("SetMMPropertiesCommand.shortHelp"); //$NON-NLS-1$
    }

    /**
     * Returns the help statement for the arguments to the command.
     * @return the argument help; never <code>null</code>.
     */
    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("SetMMPropertiesCommand.argHelp"); //$NON-NLS-1$
    }


}

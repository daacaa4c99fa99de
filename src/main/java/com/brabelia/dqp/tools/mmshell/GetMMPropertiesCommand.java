/*
 * Passes the value of the mm.properties system property to PropertyUtil.loadProperties and prints
 * the loaded properties, reporting any failure instead of throwing it.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class GetMMPropertiesCommand
    extends EmbeddedAdminCommandImpl {

    /**
     * The iterator must hold at least the three command words, or the first next calls throw
     * NoSuchElementException before the try block can catch anything.
     */
    public boolean executeCommand(Iterator argIter) {
        // skip the three command words
        argIter.next();
        argIter.next();
        argIter.next();

        try {
            String dqpProperties = System.getProperty( "mm.properties" );

            // When mm.properties is unset, nothing is printed and the command still succeeds.
            if ( dqpProperties != null ) {
                Properties properties = PropertyUtil.loadProperties( dqpProperties );
                printlnVerbose(DQPToolsPlugin.UTIL.getString("GetMMPropertiesCommand.got_mm_properties")); //$NON-NLS-1$
                printlnProperties( properties );
            }

        } catch (Exception err) {
            // Load or print errors are reported here rather than passed to the caller, so the
            // method returns true in every case.
            printlnException(err);
        }

        return true;
    }

    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("GetMMPropertiesCommand.commandName"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return DQPToolsPlugin.UTIL.getString("GetMMPropertiesCommand.longHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("GetMMPropertiesCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("GetMMPropertiesCommand.argHelp"); //$NON-NLS-1$
    }
}

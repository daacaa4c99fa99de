/*
 * Shell command that looks up a named source resource in the open VDB and, when that resource is
 * relational, hands it to GetJdbcSourcePropertiesCommand. executeCommand first checks that a VDB
 * is open, then consumes the command word and reads the source name. It rejects reserved names and
 * names with no matching resource, then dispatches on whether the resource is relational. Every
 * return value is true, so the shell keeps running after each outcome.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.common.util.VDBNameValidator;
import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.modeler.internal.core.resource.EmfResource;

import java.util.Iterator;
import java.util.List;

public class GetCommand extends EmbeddedAdminCommandImpl {
    /**
     * @see com.brabelia.tools.toolshell.Command#getCommandName()
     */
    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("GetCommand.commandName"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getLongHelp()
     */
    public String getLongHelp(List sources) {
        return DQPToolsPlugin.UTIL.getString("GetCommand.longHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getShortHelp()
     */
    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("GetCommand.shortHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getArgHelp()
     */
    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("GetCommand.argHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(Iterator)
     */
    public boolean executeCommand(Iterator args) throws Exception {
        // Returning true here keeps the shell running; this method prints nothing for a closed
        // VDB.
        if (!verifyOpen()) {
            return true;
        }

        // First pop off "get"
        args.next();

        // Have to have at least a source name afterwards
        String srcName = getSourceName(args);
        // A null name means no usable source name followed the command word, so the command stops
        // without further output.
        if (srcName == null) {
            return true;
        }

        // reserved source names cannot be queried
        if (VDBNameValidator.isSourceNameReserved(srcName)) {
            // Reserved names end the command with a verbose message rather than an error.
            printlnVerbose(DQPToolsPlugin.UTIL.getString("GetCommand.reserved_source", srcName)); //$NON-NLS-1$
            return true;
        }
        
        VDBContext context= getVDBContext();
        // The cast assumes the context holds EmfResource objects; a null result means no resource
        // has this name.
        EmfResource resrc = (EmfResource)context.findResource(srcName);
        if (resrc == null) {
            printlnError(DQPToolsPlugin.UTIL.getString("GetCommand.invalid_source", srcName)); //$NON-NLS-1$
            return true;
        }
        
        if (isRelational(resrc)) {
            // The shell and the VDB context are passed along so the delegate can print output and
            // reach the same resources.
            GetJdbcSourcePropertiesCommand.execute(srcName, resrc, toolShell, context);
        } else {
            printlnError("Not yet implemented"); //$NON-NLS-1$
        }
        return true;
    }

}

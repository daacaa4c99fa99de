/*
 * Sets JDBC connection properties on a source's model from the arguments after the source name,
 * then saves the model; only if the save succeeds is the query connection closed and the set
 * properties printed.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.modeler.internal.core.resource.EmfResource;

import java.util.Iterator;
import java.util.Properties;

/**
 * Sets JDBC connection properties of a source of the open VDB.
 */
public class SetCommand extends VDBCommandImpl {

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(java.util.Iterator)
     */
    public boolean executeCommand(Iterator args) throws Exception {
        EmfResource resrc = findSource(args);
        if (resrc == null) {
            return true;
        }
        Properties props = getPropertiesFromArguments(args);
        if (props.isEmpty()) {
            // With no properties read, the usage is printed if no argument is left, and nothing is
            // changed.
            nextArgument(args);
            return true;
        }
        VDBContext context = getVDBContext();
        context.setConnectionProperties(resrc, props);
        if (context.saveResource(resrc)) {
            context.activate();
            printlnVerbose(getString("set", context.getSourceName(resrc))); //$NON-NLS-1$
            printlnProperties(props);
        }
        return true;
    }
}

/*
 * Prints, in verbose output, a heading that names the source and then each JDBC connection
 * property of its model as an indented name=value line. The properties come from the VDB context,
 * and the heading text comes from the plugin's message bundle.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.tools.toolshell.ToolShell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Prints the JDBC connection properties of a relational source.
 */
public class GetJdbcSourcePropertiesCommand {

    /**
     * Prints the connection properties of the source's model, sorted by name.
     */
    public static void execute(String source, EmfResource resource, ToolShell shell, VDBContext context) {
        Properties props = context.getConnectionProperties(resource);
        shell.printlnVerbose(DQPToolsPlugin.UTIL.getString("GetJdbcSourcePropertiesCommand.properties", //$NON-NLS-1$
                                                           context.getSourceName(resource)));
        // stringPropertyNames covers only String keys and values, defaults included; sorting gives
        // a fixed order, e.g. driver before url.
        List names = new ArrayList(props.stringPropertyNames());
        Collections.sort(names);
        for (Iterator iter = names.iterator(); iter.hasNext();) {
            String name = (String)iter.next();
            shell.printlnVerbose("    " + name + '=' + props.getProperty(name)); //$NON-NLS-1$
        }
    }
}

package com.brabelia.dqp.tools.mmshell;

import com.brabelia.modeler.internal.core.resource.EmfResource;

import java.util.Iterator;

/**
 * Removes a source from the open VDB: its model file is deleted.
 */
public class RemoveCommand extends VDBCommandImpl {

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(java.util.Iterator)
     */
    public boolean executeCommand(Iterator args) throws Exception {
        EmfResource resrc = findSource(args);
        if (resrc == null) {
            return true;
        }
        VDBContext context = getVDBContext();
        String name = context.getSourceName(resrc);
        context.removeResource(resrc);
        context.activate();
        printlnVerbose(getString("removed", name, context.getVDBName())); //$NON-NLS-1$
        return true;
    }
}

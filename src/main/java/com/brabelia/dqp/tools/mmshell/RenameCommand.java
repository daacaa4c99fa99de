/*
 * Renames a source of the open VDB after checking, in order, that the source exists, that a new
 * name is given, that the name isn't reserved and that no other source has it. The model is saved
 * under the new name, the old file is deleted, and the query connection is closed so the next
 * statement sees the change.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.common.util.VDBNameValidator;
import com.brabelia.modeler.internal.core.resource.EmfResource;

import java.util.Iterator;

/**
 * Gives a source of the open VDB a new name.
 */
public class RenameCommand extends VDBCommandImpl {

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(java.util.Iterator)
     */
    public boolean executeCommand(Iterator args) throws Exception {
        EmfResource resrc = findSource(args);
        if (resrc == null) {
            return true;
        }
        String newName = nextArgument(args);
        if (newName == null) {
            return true;
        }
        if (VDBNameValidator.isSourceNameReserved(newName)) {
            printlnError(getString("reserved_source", newName)); //$NON-NLS-1$
            return true;
        }
        VDBContext context = getVDBContext();
        Object other = context.findResource(newName);
        // The source itself may be found under the new name when only the letter case differs, as
        // with orders to Orders, and that rename is allowed.
        if (other != null && other != resrc) {
            printlnError(getString("exists", newName)); //$NON-NLS-1$
            return true;
        }
        String oldName = context.getSourceName(resrc);
        context.renameResource(resrc, newName);
        context.activate();
        printlnVerbose(getString("renamed", oldName, newName)); //$NON-NLS-1$
        return true;
    }
}

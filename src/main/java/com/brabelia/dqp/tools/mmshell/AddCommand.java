/*
 * Adds a physical source model to the VDB that is open in the shell, with connection properties
 * read from the remaining arguments. The command checks that a VDB is open and that the name is
 * given, not reserved and not already used, then creates, saves and activates the resource. Every
 * path returns true.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.common.util.VDBNameValidator;
import com.brabelia.modeler.internal.core.resource.EmfResource;

import java.util.Iterator;
import java.util.Properties;

/**
 * Adds a JDBC source to the open VDB: a new physical model with the given connection properties.
 */
public class AddCommand extends VDBCommandImpl {

    /**
     * One shared instance, created on the first call to get.
     */
    private static AddCommand shared = null;

    public static AddCommand get() {
        if (shared == null) {
            shared = new AddCommand();
        }
        return shared;
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(java.util.Iterator)
     */
    public boolean executeCommand(Iterator args) throws Exception {
        if (!verifyOpen()) {
            return true;
        }
        // The first argument is skipped before the source name is read.
        args.next();
        String srcName = getSourceName(args);
        if (srcName == null) {
            return true;
        }
        if (VDBNameValidator.isSourceNameReserved(srcName)) {
            printlnError(getString("reserved_source", srcName)); //$NON-NLS-1$
            return true;
        }
        VDBContext context = getVDBContext();
        if (context.findResource(srcName) != null) {
            printlnError(getString("exists", srcName)); //$NON-NLS-1$
            return true;
        }
        Properties props = getPropertiesFromArguments(args);
        EmfResource resrc = context.createResource(srcName, VDBContext.PHYSICAL);
        context.setConnectionProperties(resrc, props);
        // The VDB is activated and the success messages are printed only when the save succeeds; a
        // failed save prints nothing here.
        if (context.saveResource(resrc)) {
            context.activate();
            printlnVerbose(getString("added", srcName, context.getVDBName())); //$NON-NLS-1$
            printHelp(getString("nextSteps", srcName)); //$NON-NLS-1$
        }
        return true;
    }
}

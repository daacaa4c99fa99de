package com.brabelia.dqp.tools.mmshell;

import java.io.File;
import java.util.Iterator;

/**
 * Opens a VDB folder (a new, empty VDB if the folder doesn't exist), adds it to the known VDBs
 * and points the query connection at it.
 */
public class OpenCommand extends VDBCommandImpl {

    private static OpenCommand shared = null;

    public static OpenCommand get() {
        if (shared == null) {
            shared = new OpenCommand();
        }
        return shared;
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(java.util.Iterator)
     */
    public boolean executeCommand(Iterator args) throws Exception {
        args.next();
        String path = nextArgument(args);
        if (path == null) {
            return true;
        }
        VDBContext context = getVDBContext();
        File folder = context.resolvePath(path);
        boolean created = context.open(folder);
        MMShell shell = (MMShell)toolShell;
        shell.addKnownVdb(folder);
        shell.setQueryURL(context.getVDBName());
        context.activate();
        if (created) {
            printlnVerbose(getString("created", context.getVDBName(), folder)); //$NON-NLS-1$
            printHelp(getString("nextSteps")); //$NON-NLS-1$
        } else {
            printlnVerbose(getString("opened", context.getVDBName(), folder, //$NON-NLS-1$
                                     Integer.valueOf(context.getSourceNames().size())));
        }
        return true;
    }
}

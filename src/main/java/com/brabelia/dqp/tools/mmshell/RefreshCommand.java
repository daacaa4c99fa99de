package com.brabelia.dqp.tools.mmshell;

import com.brabelia.modeler.internal.core.resource.EmfResource;

import java.util.Iterator;
import java.util.Properties;

/**
 * Imports the metadata of a source of the open VDB again, with the options of its last import
 * (those given here override them), after its database has changed.
 */
public class RefreshCommand extends VDBCommandImpl {

    private static RefreshCommand shared = null;

    public static RefreshCommand get() {
        if (shared == null) {
            shared = new RefreshCommand();
        }
        return shared;
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(java.util.Iterator)
     */
    public boolean executeCommand(Iterator args) throws Exception {
        EmfResource resrc = findSource(args);
        if (resrc == null) {
            return true;
        }
        VDBContext context = getVDBContext();
        String srcName = context.getSourceName(resrc);
        if (resrc.getAnnotation(VDBContext.IMPORT, false) == null) {
            printlnError(getString("not_imported", srcName)); //$NON-NLS-1$
            return true;
        }
        Properties options = context.getAnnotationProperties(resrc, VDBContext.IMPORT);
        options.putAll(getPropertiesFromArguments(args));
        if (new ImportJdbcSourceCommand(options, (MMShell)toolShell).execute(srcName, resrc, context)) {
            ImportCommand.saveAndListSource(srcName, resrc, toolShell, "RefreshCommand.refreshed"); //$NON-NLS-1$
        }
        return true;
    }
}

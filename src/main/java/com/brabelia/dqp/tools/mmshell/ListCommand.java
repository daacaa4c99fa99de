package com.brabelia.dqp.tools.mmshell;

import com.brabelia.metamodels.relational.Table;
import com.brabelia.modeler.internal.core.resource.EmfResource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Lists the sources of the open VDB, or the tables of one source.
 */
public class ListCommand extends VDBCommandImpl {

    private static ListCommand shared = null;

    public static ListCommand get() {
        if (shared == null) {
            shared = new ListCommand();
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
        args.next();
        if (args.hasNext()) {
            String srcName = (String)args.next();
            if (findSource(srcName) != null) {
                listAllTables(srcName);
            }
            return true;
        }
        VDBContext context = getVDBContext();
        List sources = context.getSourceNames();
        printlnVerbose(getString("sources", context.getVDBName(), Integer.valueOf(sources.size()))); //$NON-NLS-1$
        for (Iterator iter = sources.iterator(); iter.hasNext();) {
            String name = (String)iter.next();
            EmfResource resrc = (EmfResource)context.findResource(name);
            printlnVerbose(getString("source", name, Integer.valueOf(getTables(resrc).size()), //$NON-NLS-1$
                                     context.getConnectionProperties(resrc).getProperty(VDBContext.URL, ""))); //$NON-NLS-1$
        }
        return true;
    }

    /**
     * Prints the full names of the tables of a source of the open VDB.
     */
    public void listAllTables(String source) throws Exception {
        EmfResource resrc = (EmfResource)getVDBContext().findResource(source);
        String name = getVDBContext().getSourceName(resrc);
        List tables = getTables(resrc);
        printlnVerbose(getString("tables", name, Integer.valueOf(tables.size()))); //$NON-NLS-1$
        for (Iterator iter = tables.iterator(); iter.hasNext();) {
            printlnVerbose("    " + getFullName(name, (Table)iter.next())); //$NON-NLS-1$
        }
    }

    /**
     * @return the tables and views of the model, in model order
     */
    static List getTables(EmfResource resource) {
        List tables = new ArrayList();
        for (Iterator iter = EcoreUtil.getAllContents(resource, false); iter.hasNext();) {
            Object obj = iter.next();
            if (obj instanceof Table) {
                tables.add(obj);
            }
        }
        return tables;
    }

    /**
     * @return the name of the table in queries: <code>source.schema.table</code>, or
     * <code>source.catalog.table</code>, or <code>source.table</code>
     */
    static String getFullName(String source, Table table) {
        return source + '.' + table.getSourceName();
    }
}

/*
 * Counts the schemas, tables, views, columns, keys and indexes in the models of the open VDB by
 * walking each model's contents and testing each object against a fixed list of types. With a
 * source name it prints that source's counts; without one, it prints each source's counts in
 * sorted name order, then the VDB name with its number of sources, then the sums.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.ForeignKey;
import com.brabelia.metamodels.relational.Index;
import com.brabelia.metamodels.relational.PrimaryKey;
import com.brabelia.metamodels.relational.Schema;
import com.brabelia.metamodels.relational.View;
import com.brabelia.modeler.internal.core.resource.EmfResource;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Prints the counts of the schemas, tables, views, columns, keys and indexes of a source of the
 * open VDB, or of each source and of the whole VDB.
 */
public class StatsCommand extends VDBCommandImpl {

    /**
     * The order of this list sets the position of each count in every counts array and of each
     * message argument after the name.
     */
    private static final Class[] COUNTED = {Schema.class, BaseTable.class, View.class, Column.class,
                                            PrimaryKey.class, ForeignKey.class, Index.class};

    private static StatsCommand shared = null;

    public static StatsCommand get() {
        if (shared == null) {
            shared = new StatsCommand();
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
        // Skips the command's name, so the next argument, if any, is the source.
        args.next();
        VDBContext context = getVDBContext();
        if (args.hasNext()) {
            EmfResource resrc = findSource((String)args.next());
            if (resrc != null) {
                int[] counts = new int[COUNTED.length];
                count(resrc, counts);
                print(context.getSourceName(resrc), counts);
            }
            return true;
        }
        List sources = context.getSourceNames();
        int[] total = new int[COUNTED.length];
        for (Iterator iter = sources.iterator(); iter.hasNext();) {
            String name = (String)iter.next();
            int[] counts = new int[COUNTED.length];
            count((EmfResource)context.findResource(name), counts);
            print(name, counts);
            // Each source's counts are added into the totals at the same positions.
            for (int i = 0; i < counts.length; i++) {
                total[i] += counts[i];
            }
        }
        printlnVerbose(getString("vdb", context.getVDBName(), Integer.valueOf(sources.size()))); //$NON-NLS-1$
        print(context.getVDBName(), total);
        return true;
    }

    private static void count(EmfResource resource, int[] counts) {
        // An object is counted once for each listed type it is an instance of, so an object whose
        // type extends another listed type adds to both counts.
        for (Iterator iter = EcoreUtil.getAllContents(resource, false); iter.hasNext();) {
            Object obj = iter.next();
            for (int i = 0; i < COUNTED.length; i++) {
                if (COUNTED[i].isInstance(obj)) {
                    counts[i]++;
                }
            }
        }
    }

    private void print(String name, int[] counts) {
        // Argument 0 is the name, followed by the counts in the order of COUNTED: eight arguments
        // for the seven types.
        Object[] values = new Object[counts.length + 1];
        values[0] = name;
        for (int i = 0; i < counts.length; i++) {
            values[i + 1] = Integer.valueOf(counts[i]);
        }
        printlnVerbose(getString("counts", values)); //$NON-NLS-1$
    }
}

/*
 * Packs the open VDB into a zip archive with one entry for each source, each entry the source's
 * model file copied byte for byte from the VDB folder. The target is the optional argument
 * resolved by the VDB context, or else the VDB name plus .vdb in the folder's parent.
 */
package com.brabelia.dqp.tools.mmshell;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the open VDB as one archive: a zip file of its model files, by default
 * <code>&lt;VDB name&gt;.vdb</code> beside the VDB folder.
 */
public class PackageCommand extends VDBCommandImpl {

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(java.util.Iterator)
     */
    public boolean executeCommand(Iterator args) throws Exception {
        if (!verifyOpen()) {
            return true;
        }
        args.next();
        VDBContext context = getVDBContext();
        File vdb = context.getVDBFile();
        // E.g. a VDB named Sales in folder /work/sales gives /work/Sales.vdb.
        File archive = args.hasNext() ? context.resolvePath((String)args.next())
                                      : new File(vdb.getParentFile(), context.getVDBName() + ".vdb"); //$NON-NLS-1$
        List sources = context.getSourceNames();
        // An existing archive is overwritten; the stream is closed even when a copy fails, which
        // leaves a partial archive.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
        try {
            for (Iterator iter = sources.iterator(); iter.hasNext();) {
                // Entry names are the model file names with no folder part.
                String name = iter.next() + "." + VDBContext.MODEL_EXTENSION; //$NON-NLS-1$
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(new File(vdb, name).toPath(), zip);
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
        printlnVerbose(getString("packaged", context.getVDBName(), archive, Integer.valueOf(sources.size()))); //$NON-NLS-1$
        return true;
    }
}

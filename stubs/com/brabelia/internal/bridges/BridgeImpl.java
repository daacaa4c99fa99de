package com.brabelia.internal.bridges;

import com.brabelia.bridges.api.Bridge;
import com.brabelia.bridges.io.BrabeLiaOptionInfo;
import com.brabelia.bridges.log.BridgeLoggingAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * STAND-IN for the third-party model conversion library (its ERwin and Popkin readers), which
 * can't be had. It converts nothing: it takes a source that is already a MIR_XMI_42 file and hands
 * it on unchanged (as a temporary copy, which the importer deletes after reading). Any other
 * source is refused with an error in the import's status. It has no library options.
 */
public class BridgeImpl implements Bridge {

    private static final String MIR_XMI_42 = "MIR_XMI_42"; //$NON-NLS-1$

    private final BridgeLoggingAdapter logger;
    private final Collection udps = new ArrayList();
    private String importLibraryName;
    private String exportLibraryName;

    public BridgeImpl(BridgeLoggingAdapter logger) {
        this.logger = logger;
    }

    public Collection getUdps() {
        return udps;
    }

    public void addUdp(BrabeLiaOptionInfo udp) {
        udps.add(udp);
    }

    public String getImportLibraryName() {
        return importLibraryName;
    }

    public void setImportLibraryName(String name) {
        this.importLibraryName = name;
    }

    public void setExportLibraryName(String name) {
        this.exportLibraryName = name;
    }

    public Collection getImportBridgeOptionInfos() {
        return Collections.EMPTY_LIST;
    }

    /**
     * @return whether an import library is set
     */
    public boolean isCurrentlyExecutable() {
        return importLibraryName != null && importLibraryName.length() > 0;
    }

    /**
     * @return a temporary copy of the source if it is a MIR_XMI_42 file (its first 4 KB name the
     * vocabulary); null otherwise, with the reason logged
     */
    public File executeConversion(String sourceModelName) {
        File source = new File(sourceModelName);
        try {
            byte[] head = new byte[4096];
            int length;
            try (InputStream in = new FileInputStream(source)) {
                length = Math.max(in.readNBytes(head, 0, head.length), 0);
            }
            if (new String(head, 0, length, StandardCharsets.UTF_8).indexOf(MIR_XMI_42) < 0) {
                logger.log("ERROR", "The source " + sourceModelName + " is not a " + MIR_XMI_42 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                           + " file; the converter of " + importLibraryName + " is not available.", null); //$NON-NLS-1$ //$NON-NLS-2$
                return null;
            }
            File result = File.createTempFile("bridge", ".xmi"); //$NON-NLS-1$ //$NON-NLS-2$
            Files.copy(source.toPath(), result.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return result;
        } catch (IOException e) {
            logger.log("ERROR", "The source " + sourceModelName + " can't be read: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return null;
        }
    }

    public String toString() {
        return "BridgeImpl[import=" + importLibraryName + ", export=" + exportLibraryName + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}

package com.brabelia.bridges.api;

import com.brabelia.bridges.io.BrabeLiaOptionInfo;

import java.io.File;
import java.util.Collection;

/**
 * A model bridge: converts a source model of a modelling tool, through the conversion library's
 * import library (e.g. <code>CaErwin4Xml</code>), into a file of the <code>MIR_XMI_42</code>
 * vocabulary that the importer reads.
 */
public interface Bridge {

    /**
     * @return the user-defined properties ({@link BrabeLiaOptionInfo}) of the import
     */
    Collection getUdps();

    void addUdp(BrabeLiaOptionInfo udp);

    String getImportLibraryName();

    void setImportLibraryName(String name);

    void setExportLibraryName(String name);

    /**
     * @return the options ({@link BrabeLiaOptionInfo}) of the import library
     */
    Collection getImportBridgeOptionInfos();

    /**
     * @return whether the bridge can run with its settings
     */
    boolean isCurrentlyExecutable();

    /**
     * Converts the source model.
     * @param sourceModelName the path of the source model
     * @return a new temporary file of the converted model, which the caller deletes; null if the
     * conversion failed (its reasons are logged)
     */
    File executeConversion(String sourceModelName);
}

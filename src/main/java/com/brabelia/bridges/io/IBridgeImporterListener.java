package com.brabelia.bridges.io;

/**
 * Told by a {@link BridgeImporter} when the conversion of the source model has returned.
 */
public interface IBridgeImporterListener {

    void importComplete();
}

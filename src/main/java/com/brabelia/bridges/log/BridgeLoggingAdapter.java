package com.brabelia.bridges.log;

import com.brabelia.bridges.internal.log.BridgeMessageMappingStrategyImpl;
import com.brabelia.bridges.io.BridgeImporter;

/**
 * Hands the messages of a bridge's conversion to the status of its importer.
 */
public class BridgeLoggingAdapter {

    private final BridgeImporter importer;
    private final BridgeMessageMappingStrategyImpl strategy;

    public BridgeLoggingAdapter(BridgeImporter importer, BridgeMessageMappingStrategyImpl strategy) {
        this.importer = importer;
        this.strategy = strategy;
    }

    /**
     * @param level the library's level of the message, e.g. <code>ERROR</code>
     * @param e the cause; may be null
     */
    public void log(String level, String message, Exception e) {
        importer.log(message, strategy.getSeverity(level), e);
    }
}

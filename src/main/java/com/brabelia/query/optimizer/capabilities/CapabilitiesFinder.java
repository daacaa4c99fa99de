package com.brabelia.query.optimizer.capabilities;

import com.brabelia.api.exception.BrabeLiaComponentException;

/**
 * Finds the capabilities of the source behind a physical model.
 */
public interface CapabilitiesFinder {

    /**
     * @param modelName full name of a physical model
     * @return its capabilities, or null when the model has no source
     */
    SourceCapabilities findCapabilities(String modelName) throws BrabeLiaComponentException;
}

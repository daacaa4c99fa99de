package com.brabelia.modeler.core;

import com.brabelia.core.BrabeLiaCoreException;

/**
 * A failure of the modeler core, e.g. an unknown built-in datatype or a model import that can't be made.
 */
public class ModelerCoreException extends BrabeLiaCoreException {

    public ModelerCoreException(String message) {
        super(message);
    }
}

package com.brabelia.modeler.core;

/**
 * A failure of the modeler core, e.g. an unknown built-in datatype or a model import that can't be made.
 */
public class ModelerCoreException extends Exception {

    public ModelerCoreException(String message) {
        super(message);
    }
}

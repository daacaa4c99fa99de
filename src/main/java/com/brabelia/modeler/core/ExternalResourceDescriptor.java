package com.brabelia.modeler.core;

/**
 * Describes a model resource that comes with the modeler rather than with a VDB.
 */
public interface ExternalResourceDescriptor {

    /**
     * @return the priority; descriptors of higher priority come first
     */
    public int getPriority();
}

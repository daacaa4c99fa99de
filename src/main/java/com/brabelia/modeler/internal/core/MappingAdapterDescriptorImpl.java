package com.brabelia.modeler.internal.core;

/**
 * Describes a mapping adapter (an object matcher factory).
 */
public class MappingAdapterDescriptorImpl extends ExtensionDescriptorImpl {

    public MappingAdapterDescriptorImpl(String id, String className, ClassLoader loader) {
        super(id, className, loader);
    }
}

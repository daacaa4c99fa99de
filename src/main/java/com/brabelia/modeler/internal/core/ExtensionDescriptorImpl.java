package com.brabelia.modeler.internal.core;

/**
 * Describes an extension implemented by one class, loaded by the given class loader when used.
 */
public class ExtensionDescriptorImpl {

    private final String id;
    private final String className;
    private final ClassLoader loader;

    public ExtensionDescriptorImpl(String id, String className, ClassLoader loader) {
        this.id = id;
        this.className = className;
        this.loader = loader;
    }

    public String getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public ClassLoader getClassLoader() {
        return loader;
    }
}

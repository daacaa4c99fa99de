/*
 * Adds a properties table to the id, class name and class loader that its base descriptor keeps
 * for a set of external resources.
 */
package com.brabelia.modeler.internal.core;

import java.util.Properties;

/**
 * Describes a set of external resources, with its properties.
 */
public class ExternalResourceSetDescriptorImpl extends ExtensionDescriptorImpl {

    private Properties properties;

    public ExternalResourceSetDescriptorImpl(String id, String className, ClassLoader loader) {
        super(id, className, loader);
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}

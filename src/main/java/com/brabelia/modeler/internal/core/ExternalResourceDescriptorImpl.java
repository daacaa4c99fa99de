/*
 * Holds the settings of one external resource, each set through its own setter; only the priority
 * can be read back from this class, through getPriority.
 */
package com.brabelia.modeler.internal.core;

import com.brabelia.modeler.core.ExternalResourceDescriptor;

import java.util.Properties;

/**
 * Describes a model resource that comes with the modeler: its name, URL, internal URI and priority.
 */
public class ExternalResourceDescriptorImpl implements ExternalResourceDescriptor {

    private String pluginId;
    private String extensionId;
    private String resourceName;
    private String resourceUrl;
    private String internalUri;
    /**
     * Stays 0 until setPriority is called.
     */
    private int priority;
    /**
     * The caller's Properties object is kept as passed, not copied, so changes made to it
     * afterwards show through here.
     */
    private Properties properties;

    public void setPluginID(String pluginId) {
        this.pluginId = pluginId;
    }

    public void setExtensionID(String extensionId) {
        this.extensionId = extensionId;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public void setInternalUri(String internalUri) {
        this.internalUri = internalUri;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}

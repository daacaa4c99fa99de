package com.brabelia.modeler.internal.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The lists of extension descriptors that the plugin files declare.
 */
public class ModelerCoreConfiguration {

    private final List metamodelDescriptors = new ArrayList();
    private final List resourceDescriptors = new ArrayList();
    private final List datatypeManagerDescriptors = new ArrayList();
    private final List mappingAdapterDescriptors = new ArrayList();
    private final List externalResourceDescriptors = new ArrayList();
    private final List externalResourceSetDescriptors = new ArrayList();

    /** @return the {@link MetamodelDescriptorImpl}s */
    public List getMetamodelDescriptors() {
        return metamodelDescriptors;
    }

    /** @return the {@link com.brabelia.modeler.internal.core.container.ResourceDescriptorImpl}s */
    public List getResourceDescriptors() {
        return resourceDescriptors;
    }

    /** @return the {@link ExtensionDescriptorImpl}s of the datatype managers */
    public List getDatatypeManagerDescriptors() {
        return datatypeManagerDescriptors;
    }

    /** @return the {@link MappingAdapterDescriptorImpl}s */
    public List getMappingAdapterDescriptors() {
        return mappingAdapterDescriptors;
    }

    /** @return the {@link ExternalResourceDescriptorImpl}s, highest priority first */
    public List getExternalResourceDescriptors() {
        return externalResourceDescriptors;
    }

    /** @return the {@link ExternalResourceSetDescriptorImpl}s */
    public List getExternalResourceSetDescriptors() {
        return externalResourceSetDescriptors;
    }
}

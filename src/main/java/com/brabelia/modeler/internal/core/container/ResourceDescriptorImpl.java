package com.brabelia.modeler.internal.core.container;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Describes a resource factory and the file extensions and URI protocols it serves.
 */
public class ResourceDescriptorImpl {

    private final String id;
    private final List extensions = new ArrayList();
    private final List protocols = new ArrayList();
    private String factoryClassName;
    private ClassLoader loader;

    public ResourceDescriptorImpl(String id) {
        this.id = id;
    }

    public List getExtensions() {
        return extensions;
    }

    public List getProtocols() {
        return protocols;
    }

    public void setResourceFactoryClass(String className, ClassLoader loader) {
        this.factoryClassName = className;
        this.loader = loader;
    }

    /**
     * @return a new instance of the factory class
     */
    public Resource.Factory getResourceFactory() throws Exception {
        return (Resource.Factory)loader.loadClass(factoryClassName).getDeclaredConstructor().newInstance();
    }
}

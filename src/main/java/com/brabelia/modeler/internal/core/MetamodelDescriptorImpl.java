/*
 * Gathers one metamodel's settings as its declaration is read, one setter or add call at a time,
 * and yields its EMF package on demand. The package, factory and adapter factory classes, the
 * initializers and the aspects are each kept as an ExtensionDescriptorImpl pairing a class name
 * with its loader, so no class is loaded while settings are gathered. ContainerImpl later calls
 * getEPackage and registers the result under getURI.
 */
package com.brabelia.modeler.internal.core;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.emf.ecore.EPackage;

/**
 * Describes a metamodel: its URIs, its EMF package, factory and adapter factory classes, its root
 * classes, model initializers and aspects.
 */
public class MetamodelDescriptorImpl {

    private String pluginId;
    private String extensionId;
    private String name;
    private String uri;
    /**
     * The add methods append every value in call order, duplicates included.
     */
    private final List alternateUris = new ArrayList();
    private String internalUri;
    private String namespacePrefix;
    private URL resourceUrl;
    private final List allowableModelTypes = new ArrayList();
    private String fileExtension;
    private ExtensionDescriptorImpl factoryClass;
    private ExtensionDescriptorImpl packageClass;
    private ExtensionDescriptorImpl adapterFactoryClass;
    private final List rootClassDescriptors = new ArrayList();
    private Properties properties;
    private final List initializers = new ArrayList();
    private final List aspects = new ArrayList();

    public void setPluginID(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getExtensionID() {
        return extensionId;
    }

    public void setExtensionID(String extensionId) {
        this.extensionId = extensionId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getURI() {
        return uri;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    public void addAlternateURI(String uri) {
        alternateUris.add(uri);
    }

    public void setInternalURI(String uri) {
        this.internalUri = uri;
    }

    public void setNamespacePrefix(String prefix) {
        this.namespacePrefix = prefix;
    }

    /**
     * @param path the path of the metamodel's resource, found through the loader
     */
    public void setResourceURL(String path, ClassLoader loader) {
        // ClassLoader.getResource yields null when the loader finds nothing at the path, so
        // resourceUrl can be null after this call.
        this.resourceUrl = loader.getResource(path);
    }

    public void addAllowableModelType(String type) {
        allowableModelTypes.add(type);
    }

    public void setFileExtension(String extension) {
        this.fileExtension = extension;
    }

    /**
     * The new descriptor takes extensionId as it stands now, so setExtensionID must come before
     * this and the two setters below, or their descriptors carry a null id; calling again replaces
     * the descriptor.
     */
    public void setEFactoryClassLoader(String className, ClassLoader loader) {
        this.factoryClass = new ExtensionDescriptorImpl(extensionId, className, loader);
    }

    public void setEPackageClassLoader(String className, ClassLoader loader) {
        this.packageClass = new ExtensionDescriptorImpl(extensionId, className, loader);
    }

    public void setAdapterFactoryClassLoader(String className, ClassLoader loader) {
        this.adapterFactoryClass = new ExtensionDescriptorImpl(extensionId, className, loader);
    }

    public void addRootClassDescriptor(MetamodelRootClassDescriptorImpl descriptor) {
        rootClassDescriptors.add(descriptor);
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * The initializer's name, not the metamodel's extension id, becomes the descriptor's id.
     */
    public void addModelInitializer(String initializerName, String description, String className, ClassLoader loader) {
        initializers.add(new ExtensionDescriptorImpl(initializerName, className, loader));
    }

    /**
     * The aspect point id becomes the descriptor's id, so getId tells entries for different points
     * apart.
     */
    public void addMetamodelAspectClassLoader(String aspectPointId, String className, ClassLoader loader) {
        aspects.add(new ExtensionDescriptorImpl(aspectPointId, className, loader));
    }

    /**
     * @return the metamodel's package: the <code>eINSTANCE</code> of its package class, or null when
     * no package class is named
     */
    public EPackage getEPackage() throws Exception {
        if (packageClass == null) {
            return null;
        }
        // loadClass does not initialize the class; reading the static eINSTANCE field does, so the
        // package's static setup runs here. A missing class or field comes out as the thrown
        // exception, and a value that is not an EPackage as a ClassCastException.
        Class type = packageClass.getClassLoader().loadClass(packageClass.getClassName());
        return (EPackage)type.getField("eINSTANCE").get(null); //$NON-NLS-1$
    }
}

package com.brabelia.modeler.internal.core;

/**
 * Describes a class of a metamodel whose objects may be roots of a model, and how many may be.
 */
public class MetamodelRootClassDescriptorImpl extends ExtensionDescriptorImpl {

    private String maxOccurs;

    public MetamodelRootClassDescriptorImpl(String extensionPointId, String className, ClassLoader loader) {
        super(extensionPointId, className, loader);
    }

    public void setMaxOccurs(String maxOccurs) {
        this.maxOccurs = maxOccurs;
    }
}

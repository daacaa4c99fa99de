package com.brabelia.api.core.xmi;

/**
 * A value of an entity's feature read from an XMI document (an XML attribute of the entity or a
 * <code>&lt;Metaclass.feature&gt;value&lt;/...&gt;</code> element).
 */
public class FeatureInfo {

    private final String metaClassName;
    private final String name;
    private final Object value;
    private final EntityInfo ownerEntityInfo;

    /**
     * @param metaClassName the owner's metaclass without namespace or prefix, e.g. <code>Class</code>
     * @param name the feature's name, e.g. <code>physicalName</code>
     */
    public FeatureInfo(String metaClassName, String name, Object value, EntityInfo ownerEntityInfo) {
        this.metaClassName = metaClassName;
        this.name = name;
        this.value = value;
        this.ownerEntityInfo = ownerEntityInfo;
    }

    public String getMetaClassName() {
        return metaClassName;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public EntityInfo getOwnerEntityInfo() {
        return ownerEntityInfo;
    }
}

package com.brabelia.api.core.xmi;

import org.xml.sax.Attributes;

/**
 * An entity read from an XMI document: an element with an <code>xmi.id</code> (an object), or a
 * reference to one (<code>xmi.idref</code>) under a role of its owner.
 */
public class EntityInfo {

    private final String qMetaClassName;
    private final String name;
    private final String id;
    private final String idRef;
    private final String parentId;
    private final Attributes attributes;

    /**
     * @param qMetaClassName the namespace and qualified name of the metaclass, e.g.
     * <code>http://x/MIR_XMI_42:Class</code>, or <code>:Role</code> for a reference
     * @param name the object's name, or the role's name for a reference
     * @param id the object's id; null for a reference
     * @param idRef the id of the object referred to; null for an object
     * @param parentId the id of the enclosing object (the owner of a reference); null at the top
     * @param attributes the XML attributes of the element
     */
    public EntityInfo(String qMetaClassName, String name, String id, String idRef, String parentId, Attributes attributes) {
        this.qMetaClassName = qMetaClassName;
        this.name = name;
        this.id = id;
        this.idRef = idRef;
        this.parentId = parentId;
        this.attributes = attributes;
    }

    public String getQMetaClassName() {
        return qMetaClassName;
    }

    public String getName() {
        return name;
    }

    public String getID() {
        return id;
    }

    public String getIDRef() {
        return idRef;
    }

    public String getParentId() {
        return parentId;
    }

    public Attributes getAttributes() {
        return attributes;
    }
}

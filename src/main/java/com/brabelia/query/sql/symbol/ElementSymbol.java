/*
 * Carries an element reference with its group, metadata ID, value type and correlation flag, all
 * set after construction through setters, beside the name from the base class. getElementID and
 * setElementID read and write the same field as the metadata accessors.
 */
package com.brabelia.query.sql.symbol;

import com.brabelia.query.sql.LanguageVisitor;

/**
 * An element (column, procedure parameter or variable), named "element" or "group.element".
 */
public class ElementSymbol extends SingleElementSymbol {

    private GroupSymbol groupSymbol;
    private Object metadataID;
    /**
     * Null until set, so getType reports an element without a type as null.
     */
    private Class type;
    private boolean externalReference;

    public ElementSymbol(String name) {
        super(name);
    }

    public GroupSymbol getGroupSymbol() {
        return this.groupSymbol;
    }

    public void setGroupSymbol(GroupSymbol groupSymbol) {
        this.groupSymbol = groupSymbol;
    }

    public Object getMetadataID() {
        return this.metadataID;
    }

    public void setMetadataID(Object metadataID) {
        this.metadataID = metadataID;
    }

    /** Same as {@link #getMetadataID()}. */
    public Object getElementID() {
        return this.metadataID;
    }

    /** Same as {@link #setMetadataID(Object)}. */
    public void setElementID(Object elementID) {
        this.metadataID = elementID;
    }

    public Class getType() {
        return this.type;
    }

    public void setType(Class type) {
        this.type = type;
    }

    /**
     * True when the element belongs to a group outside the command (a correlated reference).
     */
    public boolean isExternalReference() {
        return this.externalReference;
    }

    public void setIsExternalReference(boolean externalReference) {
        this.externalReference = externalReference;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        ElementSymbol copy = new ElementSymbol(getName());
        // The group symbol is cloned, but the metadata ID object is shared with the original; type
        // and flag are copied too, so a clone of a resolved element is resolved as well.
        copy.groupSymbol = groupSymbol == null ? null : (GroupSymbol)groupSymbol.clone();
        copy.metadataID = metadataID;
        copy.type = type;
        copy.externalReference = externalReference;
        return copy;
    }
}

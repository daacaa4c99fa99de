package com.brabelia.query.metadata;

import java.util.List;

/**
 * The metadata id of a temporary group (a temp table, a loop cursor, a FROM subquery) or of one of
 * its elements.
 */
public class TempMetadataID {

    private String name;
    private List elements;
    private Class type;

    /** A group id with its element ids. */
    public TempMetadataID(String name, List elements) {
        this.name = name;
        this.elements = elements;
    }

    /** An element id of the given type. */
    public TempMetadataID(String name, Class type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    /** @return the element ids of a group; null for an element */
    public List getElements() {
        return this.elements;
    }

    public Class getType() {
        return this.type;
    }

    public String toString() {
        return this.name;
    }

}

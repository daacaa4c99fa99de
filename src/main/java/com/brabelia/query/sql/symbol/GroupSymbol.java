package com.brabelia.query.sql.symbol;

import com.brabelia.query.sql.LanguageVisitor;

/**
 * A group (table, view or temporary group) in a FROM clause. The name is the alias when the
 * group has a definition (FROM definition AS name), else the group's name.
 */
public class GroupSymbol extends Symbol {

    /** Prefix of the names of temporary groups. */
    public static final String TEMP_GROUP_PREFIX = "#"; //$NON-NLS-1$

    private String definition;
    private Object metadataID;

    public GroupSymbol(String name) {
        super(name);
    }

    public GroupSymbol(String name, String definition) {
        super(name);
        this.definition = definition;
    }

    public String getDefinition() {
        return this.definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    /**
     * The name of the group itself: the definition when aliased, else the name.
     */
    public String getBaseName() {
        return definition != null ? definition : getName();
    }

    public Object getMetadataID() {
        return this.metadataID;
    }

    public void setMetadataID(Object metadataID) {
        this.metadataID = metadataID;
    }

    /** Same as {@link #getMetadataID()}. */
    public Object getGroupID() {
        return this.metadataID;
    }

    public boolean isTempGroupSymbol() {
        return isTempGroupName(getBaseName());
    }

    public static boolean isTempGroupName(String name) {
        return name != null && name.startsWith(TEMP_GROUP_PREFIX);
    }

    /** A group has no value type. */
    public Class getType() {
        return null;
    }

    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        String other = ((GroupSymbol)obj).definition;
        return definition == null ? other == null : definition.equalsIgnoreCase(other);
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        GroupSymbol copy = new GroupSymbol(getName(), definition);
        copy.setMetadataID(metadataID);
        return copy;
    }
}

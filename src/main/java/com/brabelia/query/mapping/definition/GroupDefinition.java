package com.brabelia.query.mapping.definition;

import java.util.List;

/**
 * The definition of a mapping class: its name and the SQL that fills it.
 */
public class GroupDefinition {

    private final String name;
    private final String sql;

    public GroupDefinition(String name, String sql) {
        this.name = name;
        this.sql = sql;
    }

    public String getName() {
        return name;
    }

    public String getSql() {
        return sql;
    }

    /** @return the pseudonyms of the class's elements; a mapping class of a VDB model has none */
    public List getPseudonyms() {
        return null;
    }
}

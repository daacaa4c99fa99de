package com.brabelia.jdbc.api;

import java.util.Map;

/**
 * A JDBC statement that also gives the execution plan of the last command it ran.
 */
public interface Statement extends java.sql.Statement {

    /**
     * The plan of the last command run, or <code>null</code> when it gave none. The plan is the
     * property map of its root node: the "type" property names the node, other entries are its
     * properties, and a child node is a <code>Map</code> value (several children a
     * <code>List</code> of them).
     */
    Map getPlanDescription();

}

package com.brabelia.query.mapping.tree;

/**
 * Property keys of the nodes of an XML document's mapping tree.
 */
public class NodeConstants {

    public static final class Props {
        /** the criteria (SQL text) that limit the rows of the node's mapping class */
        public static final Integer LEFT_CRITERIA = Integer.valueOf(0);
        public static final Integer RIGHT_CRITERIA = Integer.valueOf(1);
        /** the mapping class (group name) whose rows the node repeats over */
        public static final Integer DEFINING_GROUP = Integer.valueOf(2);
        public static final Integer CORRELATED_GROUP = Integer.valueOf(3);
        /** the element (full name) whose value the node holds */
        public static final Integer ALIAS = Integer.valueOf(4);
        /** the names of the groups that the root's planning adds (List of String) */
        public static final Integer EXTERNAL_GROUPS = Integer.valueOf(5);
        public static final Integer WRAPPER_FLAG = Integer.valueOf(6);
        /** Boolean.TRUE on a node that repeats its nearest ancestor of the same mapping class */
        public static final Integer RECURSIVE = Integer.valueOf(7);
        /** Boolean.TRUE on a node that the relate planning marked */
        public static final Integer MARKED = Integer.valueOf(8);
    }
}

package com.brabelia.query.plannodes;

/**
 * Property keys of plan nodes.
 */
public final class NodeConstants {

    private NodeConstants() {
    }

    public enum Info {
        /** Symbols output by a node (List). */
        OUTPUT_COLUMNS,
        /** Symbols of a project node (List). */
        SELECT_COLUMNS,
        /** Command of a source node that is planned as a whole. */
        SOURCE_QUERY,
        /** Command of a source or access node. */
        COMMAND,
        /** Set operation of a set-operation node (Integer, SetQuery constants). */
        SET_OP_TYPE,
        /** Whether a set operation keeps duplicates (Boolean). */
        IS_ALL,
        /** Symbol map of the source node under an INTO (Map). */
        PREDICATE_MAP,
        /** Target group of a SELECT INTO. */
        INTO_GROUP,
        /** FROM clause of a join node still to be broken into binary joins. */
        FROM_CLAUSE,
        /** Join type (sql.lang.JoinType). */
        JOIN_TYPE,
        /** Join criteria of a join node (List of Criteria). */
        JOIN_CRITERIA,
        /** Join strategy of a join node (JoinStrategy). */
        JOIN_STRATEGY,
        /** Sides of the equality join criteria (List of Expression), and the other join criteria (List). */
        LEFT_EXPRESSIONS,
        RIGHT_EXPRESSIONS,
        NON_EQUI_JOIN_CRITERIA,
        /** Whether a join side is optional (Boolean). */
        IS_OPTIONAL,
        IS_LEFT_OPTIONAL,
        IS_RIGHT_OPTIONAL,
        /** Criteria of a select node (Criteria). */
        SELECT_CRITERIA,
        /** Marks a select node holding HAVING criteria (Boolean). */
        IS_FLAGGED,
        /** Grouping columns of a group node (List). */
        GROUP_CLAUSE,
        /** Sort items of a sort node (List). */
        SORT_ORDER,
        /** Sort directions of a sort node (List of Boolean, OrderBy.ASC/DESC). */
        ORDER_TYPES,
        /** Offset and row limit expressions of the limit nodes. */
        OFFSET,
        LIMIT,
        /** Model of an access node. */
        MODEL_ID,
        /** Aliased criteria of an access node (List). */
        ALIASED_CRITERIA,
        ACCESS_OPTIONS,
        ACCESS_PATTERN,
        DETAILS,
        JOIN_PREDICATE_LIST,
        JOIN_OPTIONS_LIST,
        SORT,
        ALIASES,
        /** Makes a join side dependent (Boolean, from OPTION MAKEDEP). */
        MAKE_DEP
    }
}

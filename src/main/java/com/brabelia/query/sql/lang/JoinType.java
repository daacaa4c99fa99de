package com.brabelia.query.sql.lang;

/**
 * The kind of a join. The constants are the only instances.
 */
public final class JoinType {

    public static final JoinType JOIN_INNER = new JoinType(0, "INNER JOIN"); //$NON-NLS-1$
    public static final JoinType JOIN_RIGHT_OUTER = new JoinType(1, "RIGHT OUTER JOIN"); //$NON-NLS-1$
    public static final JoinType JOIN_LEFT_OUTER = new JoinType(2, "LEFT OUTER JOIN"); //$NON-NLS-1$
    public static final JoinType JOIN_FULL_OUTER = new JoinType(3, "FULL OUTER JOIN"); //$NON-NLS-1$
    public static final JoinType JOIN_CROSS = new JoinType(4, "CROSS JOIN"); //$NON-NLS-1$

    private final int type;
    private final String sql;

    private JoinType(int type, String sql) {
        this.type = type;
        this.sql = sql;
    }

    public int getTypeCode() {
        return this.type;
    }

    /** The type with the sides swapped: LEFT OUTER and RIGHT OUTER trade places. */
    public JoinType getReverseType() {
        if (this == JOIN_LEFT_OUTER) {
            return JOIN_RIGHT_OUTER;
        }
        if (this == JOIN_RIGHT_OUTER) {
            return JOIN_LEFT_OUTER;
        }
        return this;
    }

    /**
     * True for the outer joins: the rows of the preserved side stream out whether they match or
     * not.
     */
    public boolean isStreaming() {
        return this == JOIN_LEFT_OUTER || this == JOIN_RIGHT_OUTER || this == JOIN_FULL_OUTER;
    }

    public String toString() {
        return this.sql;
    }
}

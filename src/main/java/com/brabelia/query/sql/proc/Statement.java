package com.brabelia.query.sql.proc;

import com.brabelia.query.sql.lang.Clause;

/**
 * A statement of a procedure block. {@link #getType()}: 1 IF, 2 command, 3 ERROR, 4 DECLARE,
 * 5 assignment, 6 LOOP, 7 WHILE, 8 BREAK, 9 CONTINUE.
 */
public abstract class Statement extends Clause {

    public static final int TYPE_IF = 1;
    public static final int TYPE_COMMAND = 2;
    public static final int TYPE_ERROR = 3;
    public static final int TYPE_DECLARE = 4;
    public static final int TYPE_ASSIGNMENT = 5;
    public static final int TYPE_LOOP = 6;
    public static final int TYPE_WHILE = 7;
    public static final int TYPE_BREAK = 8;
    public static final int TYPE_CONTINUE = 9;

    public abstract int getType();
}

/*
 * Stores a binary comparison as two expression operands and an integer operator code. A table maps
 * codes to their SQL text and back. The codes double as indexes into that table, which is why slot
 * 0 is empty.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.Expression;

/**
 * left operator right, with the operators EQ 1 (=), NE 2 (&lt;&gt;), LT 3, GT 4, LE 5, GE 6.
 */
public class CompareCriteria extends PredicateCriteria {

    public static final int EQ = 1;
    public static final int NE = 2;
    public static final int LT = 3;
    public static final int GT = 4;
    public static final int LE = 5;
    public static final int GE = 6;

    /**
     * Index equals operator code: OPERATORS[GE] is ">=". Slot 0 is null so that no valid code
     * lands on it.
     */
    private static final String[] OPERATORS = {null, "=", "<>", "<", ">", "<=", ">="}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

    private Expression leftExpression;
    private int operator;
    private Expression rightExpression;

    public CompareCriteria(Expression leftExpression, int operator, Expression rightExpression) {
        this.leftExpression = leftExpression;
        this.operator = operator;
        this.rightExpression = rightExpression;
    }

    public Expression getLeftExpression() {
        return this.leftExpression;
    }

    public void setLeftExpression(Expression leftExpression) {
        this.leftExpression = leftExpression;
    }

    public int getOperator() {
        return this.operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public Expression getRightExpression() {
        return this.rightExpression;
    }

    public void setRightExpression(Expression rightExpression) {
        this.rightExpression = rightExpression;
    }

    /** The SQL text of an operator code. */
    public static String getOperatorString(int operator) {
        // No range check: codes outside 0 to 6 throw ArrayIndexOutOfBoundsException, and 0 returns
        // null.
        return OPERATORS[operator];
    }

    /** The operator code of its SQL text (!= is &lt;&gt;), or -1. */
    public static int getOperator(String text) {
        if ("!=".equals(text)) { //$NON-NLS-1$
            return NE;
        }
        // Starts at 1 to skip the null slot. Example: ">=" matches index 6 and returns GE, while
        // "=<" matches nothing and gives -1. Matching is exact, so text with surrounding spaces
        // also misses.
        for (int i = 1; i < OPERATORS.length; i++) {
            if (OPERATORS[i].equals(text)) {
                return i;
            }
        }
        return -1;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // The operator is an int and is copied by value; both operands must be non-null.
        return new CompareCriteria((Expression)leftExpression.clone(), operator, (Expression)rightExpression.clone());
    }
}

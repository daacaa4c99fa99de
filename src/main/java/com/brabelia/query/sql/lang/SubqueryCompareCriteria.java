/*
 * Holds a quantified comparison of one expression against the rows of a subquery; the quantifier
 * is one of the ANY, SOME or ALL codes below and the operator uses the CompareCriteria codes.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.Expression;

/**
 * left operator ANY|SOME|ALL (subquery)
 */
public class SubqueryCompareCriteria extends PredicateCriteria {

    /**
     * Values for predicateQuantifier; the constructor does not check that the value passed is one
     * of them.
     */
    public static final int ANY = 1;
    public static final int SOME = 2;
    public static final int ALL = 3;

    private Expression leftExpression;
    private int operator;
    private int predicateQuantifier;
    private Command command;

    public SubqueryCompareCriteria(Expression leftExpression, int operator, int predicateQuantifier, Command command) {
        this.leftExpression = leftExpression;
        this.operator = operator;
        this.predicateQuantifier = predicateQuantifier;
        this.command = command;
    }

    public Expression getLeftExpression() {
        return this.leftExpression;
    }

    public void setLeftExpression(Expression leftExpression) {
        this.leftExpression = leftExpression;
    }

    /** The comparison operator, coded as in {@link CompareCriteria}. */
    public int getOperator() {
        return this.operator;
    }

    public int getPredicateQuantifier() {
        return this.predicateQuantifier;
    }

    public Command getCommand() {
        return this.command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        // A deep copy: both the left expression and the subquery are cloned, so both must be
        // non-null, while operator and quantifier are plain ints copied as is.
        return new SubqueryCompareCriteria((Expression)leftExpression.clone(), operator, predicateQuantifier, (Command)command.clone());
    }
}

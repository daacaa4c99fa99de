package com.brabelia.query.sql.symbol;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.visitor.SQLStringVisitor;

/**
 * A function over constants that may not be folded when the command is rewritten, because its
 * value is fixed only for one run of the command (code 0), e.g. the current date. It is
 * evaluated when the command runs.
 */
public class DeferredExpression implements Expression {

    private int code;
    private Function function;

    public DeferredExpression(int code, Function function) {
        this.code = code;
        this.function = function;
    }

    public int getCode() {
        return this.code;
    }

    public Function getFunction() {
        return this.function;
    }

    public Class getType() {
        return function.getType();
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public boolean equals(Object obj) {
        return obj instanceof DeferredExpression && function.equals(((DeferredExpression)obj).function);
    }

    public int hashCode() {
        return function.hashCode();
    }

    public Object clone() {
        return new DeferredExpression(code, (Function)function.clone());
    }

    /** Prints the function, which reads back as the same call. */
    public String toString() {
        return SQLStringVisitor.getSQLString(function);
    }
}

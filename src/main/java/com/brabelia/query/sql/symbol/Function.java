/*
 * Represents a function call with its name, argument array, type and library descriptor. Two calls
 * are equal when their printed SQL matches ignoring case and their reference lists are equal;
 * hashCode uses only the upper-cased name so it agrees with that case-insensitive match.
 */
package com.brabelia.query.sql.symbol;

import com.brabelia.query.function.FunctionDescriptor;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.util.ReferenceCollector;
import com.brabelia.query.sql.visitor.SQLStringVisitor;

/**
 * A call of a function of the function library (operators + - * / || are functions too).
 */
public class Function implements Expression {

    private String name;
    private Expression[] args;
    private Class type;
    private FunctionDescriptor descriptor;

    public Function(String name, Expression[] args) {
        this.name = name;
        // A null argument array becomes a zero-length one, so a call with no arguments still has
        // an array to index and clone.
        this.args = args == null ? new Expression[0] : args;
    }

    public String getName() {
        return this.name;
    }

    public Expression[] getArgs() {
        return this.args;
    }

    public Expression getArg(int index) {
        return this.args[index];
    }

    public void setArgs(Expression[] args) {
        this.args = args;
    }

    public Class getType() {
        return this.type;
    }

    public void setType(Class type) {
        this.type = type;
    }

    public FunctionDescriptor getFunctionDescriptor() {
        return this.descriptor;
    }

    public void setFunctionDescriptor(FunctionDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** True for the infix operators + - * / ||. */
    public boolean isOperator() {
        // The length check keeps names of three or more characters out; indexOf then needs the
        // name inside the operator string, e.g. "||" is found at 4 and "/" at 3, while "ab" is not
        // found.
        return name.length() <= 2 && "+-*/||".indexOf(name) >= 0; //$NON-NLS-1$
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public boolean equals(Object obj) {
        // and of the same parameters: each is written "?"
        return obj instanceof Function && toString().equalsIgnoreCase(obj.toString())
            && ReferenceCollector.getReferences(this).equals(ReferenceCollector.getReferences((Function)obj));
    }

    public int hashCode() {
        // Only the upper-cased name is hashed, so calls equal under the case-insensitive equals
        // get equal hashes.
        return name.toUpperCase().hashCode();
    }

    public Object clone() {
        Expression[] copy = new Expression[args.length];
        for (int i = 0; i < args.length; i++) {
            copy[i] = args[i] == null ? null : (Expression)args[i].clone();
        }
        // The copy keeps the same type and descriptor, so it needs no second resolution.
        Function f = new Function(name, copy);
        f.type = type;
        f.descriptor = descriptor;
        return f;
    }

    public String toString() {
        return SQLStringVisitor.getSQLString(this);
    }
}

/*
 * Holds a literal value and its type, which is worked out from the value's class unless an
 * explicit type is given. Equality compares both, while hashCode uses only the value, so equal
 * constants still hash alike.
 */
package com.brabelia.query.sql.symbol;

import com.brabelia.common.types.DataTypeManager;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.visitor.SQLStringVisitor;

/**
 * A literal value with its type. Constants are equal when value and type are equal.
 */
public class Constant implements Expression {

    private Object value;
    private Class type;

    public Constant(Object value) {
        this.value = value;
        this.type = DataTypeManager.determineDataTypeClass(value);
    }

    /**
     * @param type the type of the value; null means the type of the value's class
     */
    public Constant(Object value, Class type) {
        this.value = value;
        this.type = type != null ? type : DataTypeManager.determineDataTypeClass(value);
    }

    public Object getValue() {
        return this.value;
    }

    public Class getType() {
        return this.type;
    }

    public boolean isNull() {
        return this.value == null;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Constant)) {
            return false;
        }
        Constant other = (Constant)obj;
        // Types are compared first, so an Integer 1 typed INTEGER and the same value typed LONG
        // differ; two null values match only with equal types.
        return (type == null ? other.type == null : type.equals(other.type))
            && (value == null ? other.value == null : value.equals(other.value));
    }

    public int hashCode() {
        // Null values hash to 0; leaving the type out agrees with equals, which also requires
        // equal values.
        return value == null ? 0 : value.hashCode();
    }

    public Object clone() {
        return new Constant(value, type);
    }

    public String toString() {
        return SQLStringVisitor.getSQLString(this);
    }
}

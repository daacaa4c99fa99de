package com.brabelia.query.function;

import java.lang.reflect.Method;

import com.brabelia.common.types.DataTypeManager;

/**
 * One form of a scalar function: its name, the types of its arguments, the type it returns and
 * the static method of {@link FunctionMethods} that computes it. Descriptors are found through
 * {@link FunctionLibrary} and invoked by {@link FunctionLibrary#invokeFunction}.
 */
public class FunctionDescriptor {

    /** The same arguments always give the same result. */
    public static final int DETERMINISTIC = 0;
    /** The result stays the same within one command (now()). */
    public static final int COMMAND_DETERMINISTIC = 1;
    /** The result may differ on each call. */
    public static final int NONDETERMINISTIC = 2;

    private final String name;
    private final Class[] types;
    private final Class returnType;
    private final Method method;
    private final boolean nullDependent;
    private final int deterministic;

    /**
     * @param nullDependent true when a null argument makes the result null without calling the method
     * @param deterministic {@link #DETERMINISTIC}, {@link #COMMAND_DETERMINISTIC} or {@link #NONDETERMINISTIC}
     */
    FunctionDescriptor(String name, Class[] types, Class returnType, Method method, boolean nullDependent, int deterministic) {
        this.name = name;
        this.types = types;
        this.returnType = returnType;
        this.method = method;
        this.nullDependent = nullDependent;
        this.deterministic = deterministic;
    }

    public String getName() {
        return name;
    }

    public Class[] getTypes() {
        return types;
    }

    public Class getReturnType() {
        return returnType;
    }

    Method getMethod() {
        return method;
    }

    public boolean isNullDependent() {
        return nullDependent;
    }

    public int getDeterministic() {
        return deterministic;
    }

    /**
     * @return e.g. <code>+(integer, integer) returns integer</code>
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(name).append('(');
        for (int i = 0; i < types.length; i++) {
            buf.append(i > 0 ? ", " : "").append(DataTypeManager.getDataTypeName(types[i])); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return buf.append(") returns ").append(DataTypeManager.getDataTypeName(returnType)).toString(); //$NON-NLS-1$
    }
}

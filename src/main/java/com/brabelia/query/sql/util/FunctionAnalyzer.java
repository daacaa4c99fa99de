package com.brabelia.query.sql.util;

import com.brabelia.common.types.DataTypeManager;
import com.brabelia.query.function.FunctionDescriptor;
import com.brabelia.query.function.FunctionLibrary;
import com.brabelia.query.function.FunctionLibraryManager;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.Function;

/**
 * What the function library says about a function call.
 */
public class FunctionAnalyzer {

    private FunctionAnalyzer() {
    }

    /**
     * The descriptor of the call: the one the resolver set, else the one the library finds for
     * the name and argument types; null when there is none.
     */
    public static FunctionDescriptor getDescriptor(Function function) {
        if (function.getFunctionDescriptor() != null) {
            return function.getFunctionDescriptor();
        }
        Expression[] args = function.getArgs();
        Class[] types = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getType();
            if (types[i] == null) {
                return null;
            }
        }
        return findFunction(function, types);
    }

    /**
     * The form of the library that takes the types, converted as needed; where there is none, a
     * decimal constant is taken as a double (0.5 was read as one). A type so changed is changed in
     * the array.
     */
    public static FunctionDescriptor findFunction(Function function, Class[] types) {
        FunctionLibrary library = FunctionLibraryManager.getFunctionLibrary();
        FunctionDescriptor fd = library.findFunctionWithConversions(function.getName(), types);
        for (int i = 0; fd == null && i < types.length; i++) {
            if (function.getArgs()[i] instanceof Constant && DataTypeManager.DefaultDataClasses.BIG_DECIMAL.equals(types[i])) {
                types[i] = DataTypeManager.DefaultDataClasses.DOUBLE;
                fd = library.findFunctionWithConversions(function.getName(), types);
            }
        }
        return fd;
    }

    /**
     * True when the function gives the same result for the same arguments, at least within one
     * run of a command.
     */
    public static boolean isDeterministic(Function function) {
        FunctionDescriptor descriptor = getDescriptor(function);
        return descriptor != null && descriptor.getDeterministic() <= FunctionDescriptor.COMMAND_DETERMINISTIC;
    }
}

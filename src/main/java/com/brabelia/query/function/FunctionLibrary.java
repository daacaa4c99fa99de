package com.brabelia.query.function;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.brabelia.api.exception.query.FunctionExecutionException;
import com.brabelia.api.exception.query.InvalidFunctionException;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.common.types.TransformationException;
import com.brabelia.query.QueryPlugin;

/**
 * The scalar functions of the engine: arithmetic, strings, dates and times, conversion
 * (convert/cast), null replacement (ifnull/nvl), decode, and the parse/format pairs. Functions
 * are found by name (case is ignored) and argument types, and invoked with argument values.
 */
public class FunctionLibrary {

    private static final Class S = DataTypeManager.DefaultDataClasses.STRING;
    private static final Class I = DataTypeManager.DefaultDataClasses.INTEGER;
    private static final Class[] NUMBERS = {I, DataTypeManager.DefaultDataClasses.LONG, DataTypeManager.DefaultDataClasses.BIG_INTEGER,
        DataTypeManager.DefaultDataClasses.FLOAT, DataTypeManager.DefaultDataClasses.DOUBLE, DataTypeManager.DefaultDataClasses.BIG_DECIMAL};
    private static final Class[] VALUES = {S, DataTypeManager.DefaultDataClasses.CHAR, DataTypeManager.DefaultDataClasses.BOOLEAN,
        DataTypeManager.DefaultDataClasses.BYTE, DataTypeManager.DefaultDataClasses.SHORT, I, DataTypeManager.DefaultDataClasses.LONG,
        DataTypeManager.DefaultDataClasses.BIG_INTEGER, DataTypeManager.DefaultDataClasses.FLOAT, DataTypeManager.DefaultDataClasses.DOUBLE,
        DataTypeManager.DefaultDataClasses.BIG_DECIMAL, DataTypeManager.DefaultDataClasses.DATE, DataTypeManager.DefaultDataClasses.TIME,
        DataTypeManager.DefaultDataClasses.TIMESTAMP, DataTypeManager.DefaultDataClasses.OBJECT, DataTypeManager.DefaultDataClasses.BLOB,
        DataTypeManager.DefaultDataClasses.CLOB, DataTypeManager.DefaultDataClasses.XML};

    /** lower-case name to the List of its FunctionDescriptors, in the order they were added */
    private final Map functions = new HashMap();
    private final Method convertMethod;

    FunctionLibrary() {
        Class date = DataTypeManager.DefaultDataClasses.DATE;
        Class time = DataTypeManager.DefaultDataClasses.TIME;
        Class timestamp = DataTypeManager.DefaultDataClasses.TIMESTAMP;
        for (int i = 0; i < NUMBERS.length; i++) {
            Class n = NUMBERS[i];
            String typeName = DataTypeManager.getDataTypeName(n);
            add("+", "plus", new Class[] {n, n}, n); //$NON-NLS-1$ //$NON-NLS-2$
            add("-", "minus", new Class[] {n, n}, n); //$NON-NLS-1$ //$NON-NLS-2$
            add("*", "multiply", new Class[] {n, n}, n); //$NON-NLS-1$ //$NON-NLS-2$
            add("/", "divide", new Class[] {n, n}, n); //$NON-NLS-1$ //$NON-NLS-2$
            add("abs", "abs", new Class[] {n}, n); //$NON-NLS-1$ //$NON-NLS-2$
            if (i < 3) {
                add("mod", "mod", new Class[] {n, n}, n); //$NON-NLS-1$ //$NON-NLS-2$
            }
            add("format" + typeName, "formatNumber", new Class[] {n, S}, S); //$NON-NLS-1$ //$NON-NLS-2$
            add("parse" + typeName, "parseNumber", new Class[] {S, S}, n); //$NON-NLS-1$ //$NON-NLS-2$
        }
        add("concat", "concat", new Class[] {S, S}, S); //$NON-NLS-1$ //$NON-NLS-2$
        add("||", "concat", new Class[] {S, S}, S); //$NON-NLS-1$ //$NON-NLS-2$
        add("length", "length", new Class[] {S}, I); //$NON-NLS-1$ //$NON-NLS-2$
        add("lower", "lower", new Class[] {S}, S); //$NON-NLS-1$ //$NON-NLS-2$
        add("lcase", "lower", new Class[] {S}, S); //$NON-NLS-1$ //$NON-NLS-2$
        add("upper", "upper", new Class[] {S}, S); //$NON-NLS-1$ //$NON-NLS-2$
        add("ucase", "upper", new Class[] {S}, S); //$NON-NLS-1$ //$NON-NLS-2$
        add("trim", "trim", new Class[] {S}, S); //$NON-NLS-1$ //$NON-NLS-2$
        add("ltrim", "ltrim", new Class[] {S}, S); //$NON-NLS-1$ //$NON-NLS-2$
        add("rtrim", "rtrim", new Class[] {S}, S); //$NON-NLS-1$ //$NON-NLS-2$
        add("substring", "substring", new Class[] {S, I}, S); //$NON-NLS-1$ //$NON-NLS-2$
        add("substring", "substring", new Class[] {S, I, I}, S); //$NON-NLS-1$ //$NON-NLS-2$
        add("left", "left", new Class[] {S, I}, S); //$NON-NLS-1$ //$NON-NLS-2$
        add("right", "right", new Class[] {S, I}, S); //$NON-NLS-1$ //$NON-NLS-2$
        add("locate", "locate", new Class[] {S, S}, I); //$NON-NLS-1$ //$NON-NLS-2$
        add("locate", "locate", new Class[] {S, S, I}, I); //$NON-NLS-1$ //$NON-NLS-2$
        add("replace", "replace", new Class[] {S, S, S}, S); //$NON-NLS-1$ //$NON-NLS-2$
        add("curdate", "curdate", new Class[0], date, true, FunctionDescriptor.COMMAND_DETERMINISTIC); //$NON-NLS-1$ //$NON-NLS-2$
        add("curtime", "curtime", new Class[0], time, true, FunctionDescriptor.COMMAND_DETERMINISTIC); //$NON-NLS-1$ //$NON-NLS-2$
        add("now", "now", new Class[0], timestamp, true, FunctionDescriptor.COMMAND_DETERMINISTIC); //$NON-NLS-1$ //$NON-NLS-2$
        String[] dayFields = {"year", "month", "dayofmonth"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        String[] timeFields = {"hour", "minute", "second"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        for (int i = 0; i < 3; i++) {
            add(dayFields[i], dayFields[i], new Class[] {date}, I);
            add(dayFields[i], dayFields[i], new Class[] {timestamp}, I);
            add(timeFields[i], timeFields[i], new Class[] {time}, I);
            add(timeFields[i], timeFields[i], new Class[] {timestamp}, I);
        }
        add("timestampcreate", "timestampCreate", new Class[] {date, time}, timestamp); //$NON-NLS-1$ //$NON-NLS-2$
        add("formatdate", "formatDate", new Class[] {date, S}, S); //$NON-NLS-1$ //$NON-NLS-2$
        add("formattime", "formatDate", new Class[] {time, S}, S); //$NON-NLS-1$ //$NON-NLS-2$
        add("formattimestamp", "formatDate", new Class[] {timestamp, S}, S); //$NON-NLS-1$ //$NON-NLS-2$
        add("parsedate", "parseDate", new Class[] {S, S}, date); //$NON-NLS-1$ //$NON-NLS-2$
        add("parsetime", "parseTime", new Class[] {S, S}, time); //$NON-NLS-1$ //$NON-NLS-2$
        add("parsetimestamp", "parseTimestamp", new Class[] {S, S}, timestamp); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 0; i < VALUES.length; i++) {
            Class v = VALUES[i];
            add("ifnull", "ifnull", new Class[] {v, v}, v, false, FunctionDescriptor.DETERMINISTIC); //$NON-NLS-1$ //$NON-NLS-2$
            add("nvl", "ifnull", new Class[] {v, v}, v, false, FunctionDescriptor.DETERMINISTIC); //$NON-NLS-1$ //$NON-NLS-2$
            add("convert", "convert", new Class[] {v, S}, DataTypeManager.DefaultDataClasses.OBJECT); //$NON-NLS-1$ //$NON-NLS-2$
            add("cast", "convert", new Class[] {v, S}, DataTypeManager.DefaultDataClasses.OBJECT); //$NON-NLS-1$ //$NON-NLS-2$
            add("decodestring", "decodeString", new Class[] {v, S}, S, false, FunctionDescriptor.DETERMINISTIC); //$NON-NLS-1$ //$NON-NLS-2$
            add("decodestring", "decodeString", new Class[] {v, S, S}, S, false, FunctionDescriptor.DETERMINISTIC); //$NON-NLS-1$ //$NON-NLS-2$
            add("decodeinteger", "decodeInteger", new Class[] {v, S}, I, false, FunctionDescriptor.DETERMINISTIC); //$NON-NLS-1$ //$NON-NLS-2$
            add("decodeinteger", "decodeInteger", new Class[] {v, S, S}, I, false, FunctionDescriptor.DETERMINISTIC); //$NON-NLS-1$ //$NON-NLS-2$
        }
        convertMethod = method("convert", 2); //$NON-NLS-1$
    }

    private void add(String name, String methodName, Class[] types, Class returnType) {
        add(name, methodName, types, returnType, true, FunctionDescriptor.DETERMINISTIC);
    }

    private void add(String name, String methodName, Class[] types, Class returnType, boolean nullDependent, int deterministic) {
        List forms = (List)functions.get(name);
        if (forms == null) {
            forms = new ArrayList();
            functions.put(name, forms);
        }
        forms.add(new FunctionDescriptor(name, types, returnType, method(methodName, types.length), nullDependent, deterministic));
    }

    private static Method method(String name, int argCount) {
        Method[] methods = FunctionMethods.class.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == argCount) {
                return methods[i];
            }
        }
        throw new IllegalStateException(name);
    }

    /**
     * @return the form of the function whose argument types are exactly these, or null
     */
    public FunctionDescriptor findFunction(String name, Class[] argTypes) {
        List forms = name == null ? null : (List)functions.get(name.toLowerCase());
        if (forms == null) {
            return null;
        }
        for (Iterator i = forms.iterator(); i.hasNext();) {
            FunctionDescriptor fd = (FunctionDescriptor)i.next();
            if (conversions(fd, argTypes, true) == 0) {
                return fd;
            }
        }
        return null;
    }

    /**
     * @return the form of the function that the arguments reach with the fewest implicit
     * conversions (a null or NULL type reaches any), the first such form on a tie; or null
     */
    public FunctionDescriptor findFunctionWithConversions(String name, Class[] argTypes) {
        List forms = name == null ? null : (List)functions.get(name.toLowerCase());
        if (forms == null) {
            return null;
        }
        FunctionDescriptor best = null;
        int bestCount = Integer.MAX_VALUE;
        for (Iterator i = forms.iterator(); i.hasNext();) {
            FunctionDescriptor fd = (FunctionDescriptor)i.next();
            int count = conversions(fd, argTypes, false);
            if (count >= 0 && count < bestCount) {
                best = fd;
                bestCount = count;
            }
        }
        return best;
    }

    /**
     * @return how many arguments need an implicit conversion to fit the form, or -1 if they
     * don't fit
     */
    private static int conversions(FunctionDescriptor fd, Class[] argTypes, boolean exact) {
        Class[] types = fd.getTypes();
        if (argTypes == null || argTypes.length != types.length) {
            return -1;
        }
        int count = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(argTypes[i])) {
                continue;
            }
            if (exact || !(argTypes[i] == null || DataTypeManager.isImplicitConversion(DataTypeManager.getDataTypeName(argTypes[i]),
                                                                                      DataTypeManager.getDataTypeName(types[i])))) {
                return -1;
            }
            count++;
        }
        return count;
    }

    /**
     * @return the conversion of a value of one type to another, invoked with the value and the
     * target type name; null when the types don't convert
     */
    public FunctionDescriptor findConversion(Class sourceType, Class targetType) {
        if (sourceType == null || targetType == null
                        || !DataTypeManager.isTransformable(DataTypeManager.getDataTypeName(sourceType), DataTypeManager.getDataTypeName(targetType))) {
            return null;
        }
        return new FunctionDescriptor("convert", new Class[] {sourceType, S}, targetType, convertMethod, true, FunctionDescriptor.DETERMINISTIC); //$NON-NLS-1$
    }

    /**
     * Calls a function. Arguments are first converted to the descriptor's types (implicit
     * conversions), and the result to its return type.
     * @throws InvalidFunctionException if there is no descriptor or the argument count is wrong
     * @throws FunctionExecutionException if the function fails on these values
     */
    public Object invokeFunction(FunctionDescriptor fd, Object[] args) throws InvalidFunctionException, FunctionExecutionException {
        if (fd == null) {
            throw new InvalidFunctionException(QueryPlugin.Util.getString("FunctionLibrary.no_function")); //$NON-NLS-1$
        }
        Class[] types = fd.getTypes();
        if (args == null || args.length != types.length) {
            throw new InvalidFunctionException(QueryPlugin.Util.getString("FunctionLibrary.wrong_args", fd, Integer.valueOf(args == null ? 0 : args.length))); //$NON-NLS-1$
        }
        Object[] values = new Object[args.length];
        try {
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null && fd.isNullDependent()) {
                    return null;
                }
                values[i] = DataTypeManager.transformValue(args[i], types[i]);
            }
            Object result = fd.getMethod().invoke(null, values);
            return DataTypeManager.transformValue(result, fd.getReturnType());
        } catch (TransformationException e) {
            throw new FunctionExecutionException(e, QueryPlugin.Util.getString("FunctionLibrary.failed", fd.getName(), e.getMessage())); //$NON-NLS-1$
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof FunctionExecutionException) {
                throw (FunctionExecutionException)t;
            }
            throw new FunctionExecutionException(t, QueryPlugin.Util.getString("FunctionLibrary.failed", fd.getName(), t.getMessage())); //$NON-NLS-1$
        } catch (IllegalAccessException e) {
            throw new InvalidFunctionException(e, QueryPlugin.Util.getString("FunctionLibrary.failed", fd.getName(), e.getMessage())); //$NON-NLS-1$
        }
    }
}

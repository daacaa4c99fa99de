package com.brabelia.query.eval;

import java.util.List;
import java.util.Map;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.api.exception.query.CriteriaEvaluationException;
import com.brabelia.api.exception.query.ExpressionEvaluationException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.query.QueryPlugin;
import com.brabelia.query.function.FunctionDescriptor;
import com.brabelia.query.function.FunctionLibrary;
import com.brabelia.query.function.FunctionLibraryManager;
import com.brabelia.query.sql.symbol.AliasSymbol;
import com.brabelia.query.sql.symbol.AggregateSymbol;
import com.brabelia.query.sql.symbol.CaseExpression;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.DeferredExpression;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.symbol.Reference;
import com.brabelia.query.sql.symbol.ScalarSubquery;
import com.brabelia.query.sql.symbol.SearchedCaseExpression;
import com.brabelia.query.sql.util.FunctionAnalyzer;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.util.VariableContext;

/**
 * Computes the value of an expression for one row. The row is a list of values, and the element
 * map gives the position in it of each symbol (element, aggregate, grouped expression) that the
 * expression may read; a symbol not in the map is looked up among the procedure variables.
 */
public class ExpressionEvaluator {

    private ExpressionEvaluator() {
    }

    /**
     * Evaluates an expression that reads no variables and needs no command context.
     */
    public static Object evaluate(Expression expression, Map elements, List tuple)
        throws ExpressionEvaluationException, BlockedException, BrabeLiaComponentException {
        return evaluate(expression, elements, tuple, null, null);
    }

    /**
     * Evaluates an expression within a command: deferred and command-level values see the context.
     */
    public static Object evaluateInContext(Expression expression, Map elements, List tuple, VariableContext variables, CommandContext context)
        throws ExpressionEvaluationException, BlockedException, BrabeLiaComponentException {
        return evaluate(expression, elements, tuple, variables, context);
    }

    /**
     * @param elements symbol to Integer position in the tuple; may be null when no symbol is read
     * @param tuple the row's values
     * @param variables the procedure variables, or null
     * @return the value, null for SQL NULL
     */
    public static Object evaluate(Expression expression, Map elements, List tuple, VariableContext variables, CommandContext context)
        throws ExpressionEvaluationException, BlockedException, BrabeLiaComponentException {
        if (expression == null) {
            return null;
        }
        if (expression instanceof Constant) {
            return ((Constant)expression).getValue();
        }
        if (elements != null) {
            Integer index = (Integer)elements.get(expression);
            if (index != null) {
                return tuple.get(index.intValue());
            }
        }
        if (expression instanceof Function) {
            return evaluateFunction((Function)expression, elements, tuple, variables, context);
        }
        if (expression instanceof CaseExpression) {
            CaseExpression caseExpr = (CaseExpression)expression;
            Object value = evaluate(caseExpr.getExpression(), elements, tuple, variables, context);
            for (int i = 0; i < caseExpr.getWhenCount(); i++) {
                Object when = evaluate(caseExpr.getWhenExpression(i), elements, tuple, variables, context);
                if (value != null && when != null && compare(value, when) == 0) {
                    return evaluate(caseExpr.getThenExpression(i), elements, tuple, variables, context);
                }
            }
            return evaluate(caseExpr.getElseExpression(), elements, tuple, variables, context);
        }
        if (expression instanceof SearchedCaseExpression) {
            SearchedCaseExpression caseExpr = (SearchedCaseExpression)expression;
            for (int i = 0; i < caseExpr.getWhenCount(); i++) {
                Boolean when;
                try {
                    when = CriteriaEvaluator.evaluateTristate(caseExpr.getWhenCriteria(i), elements, tuple, variables, context);
                } catch (CriteriaEvaluationException e) {
                    throw new ExpressionEvaluationException(e, e.getMessage());
                }
                if (Boolean.TRUE.equals(when)) {
                    return evaluate(caseExpr.getThenExpression(i), elements, tuple, variables, context);
                }
            }
            return evaluate(caseExpr.getElseExpression(), elements, tuple, variables, context);
        }
        if (expression instanceof DeferredExpression) {
            return evaluate(((DeferredExpression)expression).getFunction(), elements, tuple, variables, context);
        }
        if (expression instanceof Reference && ((Reference)expression).getExpression() != null) {
            return evaluate(((Reference)expression).getExpression(), elements, tuple, variables, context);
        }
        if (expression instanceof AliasSymbol) {
            return evaluate(((AliasSymbol)expression).getSymbol(), elements, tuple, variables, context);
        }
        if (expression instanceof ExpressionSymbol && !(expression instanceof AggregateSymbol)) {
            return evaluate(((ExpressionSymbol)expression).getExpression(), elements, tuple, variables, context);
        }
        if (expression instanceof ScalarSubquery && context != null && context.getSubqueryEvaluator() != null) {
            // the rows that a dependent project node got for the row, else those of a run for it
            List values = variables != null && variables.containsVariable(expression) ? (List)variables.getValue(expression)
                : context.getSubqueryEvaluator().getValues(((ScalarSubquery)expression).getCommand(), elements, tuple, variables);
            if (values.size() > 1) {
                throw new ExpressionEvaluationException(QueryPlugin.Util.getString("ExpressionEvaluator.scalar_subquery_rows", expression)); //$NON-NLS-1$
            }
            return values.isEmpty() ? null : values.get(0);
        }
        if (variables != null && variables.containsVariable(expression)) {
            return variables.getValue(expression);
        }
        throw new ExpressionEvaluationException(QueryPlugin.Util.getString("ExpressionEvaluator.no_value", expression)); //$NON-NLS-1$
    }

    /**
     * A function of a command that was not resolved has no descriptor yet: it is looked up here by
     * its name and argument types, and kept on the function with its return type.
     */
    private static Object evaluateFunction(Function function, Map elements, List tuple, VariableContext variables, CommandContext context)
        throws ExpressionEvaluationException, BlockedException, BrabeLiaComponentException {
        Expression[] args = function.getArgs();
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = evaluate(args[i], elements, tuple, variables, context);
        }
        FunctionLibrary library = FunctionLibraryManager.getFunctionLibrary();
        FunctionDescriptor fd = function.getFunctionDescriptor();
        if (fd == null) {
            Class[] types = new Class[args.length];
            boolean typed = true;
            for (int i = 0; i < args.length; i++) {
                types[i] = args[i].getType();
                if (types[i] == null) {
                    typed = false;
                    types[i] = DataTypeManager.determineDataTypeClass(values[i]);
                }
            }
            String name = function.getName();
            if ((name.equalsIgnoreCase("convert") || name.equalsIgnoreCase("cast")) && values.length == 2 && values[1] instanceof String) { //$NON-NLS-1$ //$NON-NLS-2$
                fd = library.findConversion(types[0], DataTypeManager.getDataTypeClass((String)values[1]));
            }
            if (fd == null) {
                fd = FunctionAnalyzer.findFunction(function, types);
            }
            if (fd == null) {
                throw new ExpressionEvaluationException(QueryPlugin.Util.getString("ExpressionEvaluator.no_function", function)); //$NON-NLS-1$
            }
            if (typed) {
                function.setFunctionDescriptor(fd);
                function.setType(fd.getReturnType());
            }
        }
        try {
            if (fd.getDeterministic() == FunctionDescriptor.COMMAND_DETERMINISTIC && context != null) {
                // now(), curdate(), ...: one value for the whole command
                Object key = fd.getName() + java.util.Arrays.asList(values);
                if (!context.getCommandValues().containsKey(key)) {
                    context.getCommandValues().put(key, library.invokeFunction(fd, values));
                }
                return context.getCommandValues().get(key);
            }
            return library.invokeFunction(fd, values);
        } catch (BrabeLiaProcessingException e) { // InvalidFunctionException, FunctionExecutionException
            throw new ExpressionEvaluationException(e, QueryPlugin.Util.getString("ExpressionEvaluator.function_failed", function, e.getMessage())); //$NON-NLS-1$
        }
    }

    /**
     * Compares two non-null values. Numbers compare by value whatever their classes; values of
     * other different types compare after the implicit conversion of one to the other's type.
     * @return negative, zero or positive as the first is less than, equal to or greater than the second
     * @throws ExpressionEvaluationException if the values can't be compared
     */
    public static int compare(Object x, Object y) throws ExpressionEvaluationException {
        if (x instanceof Number && y instanceof Number && x.getClass() != y.getClass()) {
            if (x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float) {
                return Double.compare(((Number)x).doubleValue(), ((Number)y).doubleValue());
            }
            return new java.math.BigDecimal(x.toString()).compareTo(new java.math.BigDecimal(y.toString()));
        }
        try {
            if (x.getClass() != y.getClass()) {
                String xType = DataTypeManager.getDataTypeName(x.getClass());
                String yType = DataTypeManager.getDataTypeName(y.getClass());
                if (DataTypeManager.isImplicitConversion(xType, yType)) {
                    x = DataTypeManager.transformValue(x, y.getClass());
                } else if (DataTypeManager.isImplicitConversion(yType, xType)) {
                    y = DataTypeManager.transformValue(y, x.getClass());
                }
            }
            if (x instanceof Comparable && x.getClass() == y.getClass()) {
                return ((Comparable)x).compareTo(y);
            }
        } catch (BrabeLiaProcessingException e) {
            throw new ExpressionEvaluationException(e, QueryPlugin.Util.getString("ExpressionEvaluator.cant_compare", x, y)); //$NON-NLS-1$
        }
        if (x.equals(y)) {
            return 0;
        }
        throw new ExpressionEvaluationException(QueryPlugin.Util.getString("ExpressionEvaluator.cant_compare", x, y)); //$NON-NLS-1$
    }
}

package com.brabelia.query.resolver.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.common.types.TransformationException;
import com.brabelia.query.QueryPlugin;
import com.brabelia.query.function.FunctionDescriptor;
import com.brabelia.query.function.FunctionLibrary;
import com.brabelia.query.function.FunctionLibraryManager;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.lang.BetweenCriteria;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.InCriteria;
import com.brabelia.query.sql.lang.LikeCriteria;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.AbstractCaseExpression;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.symbol.Reference;
import com.brabelia.query.sql.util.FunctionAnalyzer;

/**
 * Types the functions of an expression or criteria through the function library and makes the
 * two sides of each predicate one type, by implicit conversions.
 */
public class ExpressionResolver {

    private ExpressionResolver() {
    }

    /**
     * Resolves the object and everything in it but its subqueries, children first.
     * @throws QueryResolverException when no function takes the argument types, or the sides of a
     * predicate have types with no implicit conversion between them
     */
    public static void resolveExpression(Object target, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        if (target instanceof Collection) {
            for (Iterator i = ((Collection)target).iterator(); i.hasNext();) {
                resolveExpression(i.next(), metadata);
            }
        }
        if (!(target instanceof LanguageObject)) {
            return;
        }
        for (Iterator i = PreOrderNavigator.getChildren((LanguageObject)target, false).iterator(); i.hasNext();) {
            resolveExpression(i.next(), metadata);
        }
        if (target instanceof Function) {
            resolveFunction((Function)target);
        } else if (target instanceof CompareCriteria) {
            CompareCriteria crit = (CompareCriteria)target;
            Expression[] sides = unify(crit.getLeftExpression(), crit.getRightExpression(), crit);
            crit.setLeftExpression(sides[0]);
            crit.setRightExpression(sides[1]);
        } else if (target instanceof BetweenCriteria) {
            BetweenCriteria crit = (BetweenCriteria)target;
            crit.setLowerExpression(unify(crit.getExpression(), crit.getLowerExpression(), crit)[1]);
            crit.setUpperExpression(unify(crit.getExpression(), crit.getUpperExpression(), crit)[1]);
        } else if (target instanceof InCriteria) {
            InCriteria crit = (InCriteria)target;
            List values = new ArrayList();
            for (Iterator i = crit.getValues().iterator(); i.hasNext();) {
                values.add(unify(crit.getExpression(), (Expression)i.next(), crit)[1]);
            }
            crit.setValues(values);
        } else if (target instanceof AbstractCaseExpression) {
            // the CASE takes the type that its THENs and ELSE unify to, and each is converted to it
            AbstractCaseExpression caseExpr = (AbstractCaseExpression)target;
            List results = caseExpr.getThen();
            Expression typed = caseExpr.getElseExpression();
            for (Iterator i = results.iterator(); i.hasNext();) {
                Expression result = (Expression)i.next();
                typed = typed == null || DataTypeManager.DefaultDataClasses.NULL.equals(typed.getType()) ? result : unify(typed, result, caseExpr)[0];
            }
            for (int i = 0; i < results.size(); i++) {
                results.set(i, ResolverUtil.convertExpression((Expression)results.get(i), typed.getType()));
            }
            if (caseExpr.getElseExpression() != null) {
                caseExpr.setElseExpression(ResolverUtil.convertExpression(caseExpr.getElseExpression(), typed.getType()));
            }
            caseExpr.setCaseType(typed.getType());
        } else if (target instanceof LikeCriteria) {
            LikeCriteria crit = (LikeCriteria)target;
            crit.setLeftExpression(toType(crit.getLeftExpression(), DataTypeManager.DefaultDataClasses.STRING, crit));
            crit.setRightExpression(toType(crit.getRightExpression(), DataTypeManager.DefaultDataClasses.STRING, crit));
        }
    }

    private static Expression toType(Expression expr, Class type, Object crit) throws QueryResolverException {
        if (!ResolverUtil.canImplicitlyConvert(expr.getType(), type)) {
            throw ResolverUtil.unresolved(crit, "Resolver.type_mismatch", crit); //$NON-NLS-1$
        }
        return ResolverUtil.convertExpression(expr, type);
    }

    /**
     * @return the two expressions of one type: a constant, or a parameter's value, takes the other side's type when its
     * value converts whole, else the side that converts implicitly to the other's type is converted
     */
    static Expression[] unify(Expression left, Expression right, Object crit) throws QueryResolverException {
        Class lt = left.getType();
        Class rt = right.getType();
        if (lt == null || rt == null || lt.equals(rt) || lt.equals(DataTypeManager.DefaultDataClasses.NULL) || rt.equals(DataTypeManager.DefaultDataClasses.NULL)) {
            return new Expression[] {left, right};
        }
        if (value(right) instanceof Constant && DataTypeManager.isTransformable(DataTypeManager.getDataTypeName(rt), DataTypeManager.getDataTypeName(lt)) && keepsValue(value(right), lt)) {
            return new Expression[] {left, ResolverUtil.convertExpression(right, lt)};
        }
        if (value(left) instanceof Constant && DataTypeManager.isTransformable(DataTypeManager.getDataTypeName(lt), DataTypeManager.getDataTypeName(rt)) && keepsValue(value(left), rt)) {
            return new Expression[] {ResolverUtil.convertExpression(left, rt), right};
        }
        if (ResolverUtil.canImplicitlyConvert(lt, rt)) {
            return new Expression[] {ResolverUtil.convertExpression(left, rt), right};
        }
        if (ResolverUtil.canImplicitlyConvert(rt, lt)) {
            return new Expression[] {left, ResolverUtil.convertExpression(right, lt)};
        }
        throw ResolverUtil.unresolved(crit, "Resolver.type_mismatch", crit); //$NON-NLS-1$
    }

    /** @return the value of a parameter, which is a constant; any other expression itself */
    private static Expression value(Expression expr) {
        return expr instanceof Reference && ((Reference)expr).getExpression() != null ? ((Reference)expr).getExpression() : expr;
    }

    /**
     * @return whether the constant is text, read in the type, or a value that the type holds
     * whole: it converts to the type and back to itself ({ts '2020-03-15 00:00:01'} is no date)
     */
    private static boolean keepsValue(Expression constant, Class type) {
        Object value = ((Constant)constant).getValue();
        try {
            return value == null || value instanceof String || value instanceof Comparable
                && ((Comparable)value).compareTo(DataTypeManager.transformValue(DataTypeManager.transformValue(value, type), constant.getType())) == 0;
        } catch (TransformationException e) {
            return false;
        }
    }

    /**
     * Gives the function its descriptor and type; the arguments that the found form takes in
     * another type are converted. CONVERT and CAST take the type their second argument names.
     */
    static void resolveFunction(Function function) throws QueryResolverException {
        if (function.getFunctionDescriptor() != null) {
            return;
        }
        FunctionLibrary library = FunctionLibraryManager.getFunctionLibrary();
        Expression[] args = function.getArgs();
        Class[] types = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getType();
        }
        String name = function.getName();
        FunctionDescriptor fd;
        Class returnType;
        if ((name.equalsIgnoreCase("convert") || name.equalsIgnoreCase("cast")) && args.length == 2 && args[1] instanceof Constant) { //$NON-NLS-1$ //$NON-NLS-2$
            returnType = DataTypeManager.getDataTypeClass(String.valueOf(((Constant)args[1]).getValue()).toLowerCase());
            fd = returnType == null ? null : library.findConversion(types[0], returnType);
        } else {
            for (int i = 0; function.isOperator() && i < args.length; i++) {
                // a decimal constant beside a float or double is a double, as SQL reads an exact and an approximate number approximate
                Class other = types[args.length - 1 - i];
                if (args[i] instanceof Constant && DataTypeManager.DefaultDataClasses.BIG_DECIMAL.equals(types[i])
                    && (DataTypeManager.DefaultDataClasses.DOUBLE.equals(other) || DataTypeManager.DefaultDataClasses.FLOAT.equals(other))) {
                    args[i] = ResolverUtil.convertExpression(args[i], DataTypeManager.DefaultDataClasses.DOUBLE);
                    types[i] = DataTypeManager.DefaultDataClasses.DOUBLE;
                }
            }
            fd = library.findFunction(name, types);
            if (fd == null) {
                fd = FunctionAnalyzer.findFunction(function, types);
                if (fd != null) {
                    for (int i = 0; i < args.length; i++) {
                        if (types[i] != null && !types[i].equals(DataTypeManager.DefaultDataClasses.NULL)) {
                            args[i] = ResolverUtil.convertExpression(args[i], fd.getTypes()[i]);
                        }
                    }
                    function.setArgs(args);
                }
            }
            returnType = fd == null ? null : fd.getReturnType();
        }
        if (fd == null) {
            throw ResolverUtil.unresolved(function, "Resolver.no_function", function); //$NON-NLS-1$
        }
        function.setFunctionDescriptor(fd);
        function.setType(returnType);
    }
}

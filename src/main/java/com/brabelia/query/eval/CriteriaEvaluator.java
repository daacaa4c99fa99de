/*
 * Evaluates a criteria tree for one row by dispatching on its class. Compound and NOT criteria
 * recurse; comparisons, BETWEEN, IN, IS NULL and LIKE get their operands from ExpressionEvaluator
 * and reduce them with compare, evaluateIn or matchLike. Subquery criteria are handled only when
 * the command context has a subquery evaluator: their result rows become Constant expressions, and
 * the criteria is rebuilt as an IN or as a compound of comparisons and evaluated again. Expression
 * and type conversion failures are rethrown as CriteriaEvaluationException, and a criteria that no
 * branch handles ends in the unsupported error.
 */
package com.brabelia.query.eval;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.CriteriaEvaluationException;
import com.brabelia.api.exception.query.ExpressionEvaluationException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.common.types.TransformationException;
import com.brabelia.query.QueryPlugin;
import com.brabelia.query.sql.lang.BetweenCriteria;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.CompoundCriteria;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.ExistsCriteria;
import com.brabelia.query.sql.lang.InCriteria;
import com.brabelia.query.sql.lang.IsNullCriteria;
import com.brabelia.query.sql.lang.LikeCriteria;
import com.brabelia.query.sql.lang.NotCriteria;
import com.brabelia.query.sql.lang.SubqueryCompareCriteria;
import com.brabelia.query.sql.lang.SubquerySetCriteria;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.util.VariableContext;

/**
 * Decides a criteria for one row, in SQL's three-valued logic: TRUE, FALSE or UNKNOWN (null).
 * A comparison with a NULL operand is UNKNOWN; NOT UNKNOWN is UNKNOWN; AND is FALSE if any part
 * is FALSE, OR is TRUE if any part is TRUE, and else UNKNOWN if any part is. A row passes a
 * criteria only when it is TRUE. Rows and element maps are as in {@link ExpressionEvaluator}.
 */
public class CriteriaEvaluator {

    private CriteriaEvaluator() {
    }

    /**
     * @return true only when the criteria is TRUE for the row
     */
    public static boolean evaluate(Criteria criteria, Map elements, List tuple)
        throws CriteriaEvaluationException, BlockedException, BrabeLiaComponentException {
        // UNKNOWN and FALSE both come out as false here, as in a WHERE clause.
        return Boolean.TRUE.equals(evaluateTristate(criteria, elements, tuple, null, null));
    }

    /**
     * @return true only when the criteria is TRUE for the row
     */
    public static boolean evaluate(Criteria criteria, Map elements, List tuple, VariableContext variables, CommandContext context)
        throws CriteriaEvaluationException, BlockedException, BrabeLiaComponentException {
        return Boolean.TRUE.equals(evaluateTristate(criteria, elements, tuple, variables, context));
    }

    /**
     * @return TRUE, FALSE, or null for UNKNOWN
     */
    public static Boolean evaluateTristate(Criteria criteria, Map elements, List tuple)
        throws CriteriaEvaluationException, BlockedException, BrabeLiaComponentException {
        return evaluateTristate(criteria, elements, tuple, null, null);
    }

    /**
     * @return TRUE, FALSE, or null for UNKNOWN
     */
    public static Boolean evaluateTristate(Criteria criteria, Map elements, List tuple, VariableContext variables, CommandContext context)
        throws CriteriaEvaluationException, BlockedException, BrabeLiaComponentException {
        // Failures from any branch, including the recursive ones, are wrapped below with the
        // criteria that was being evaluated.
        try {
            if (criteria instanceof CompoundCriteria) {
                CompoundCriteria compound = (CompoundCriteria)criteria;
                // AND stops at FALSE, OR at TRUE; UNKNOWN wins over the other value
                Boolean decisive = Boolean.valueOf(compound.getOperator() == CompoundCriteria.OR);
                Boolean result = Boolean.valueOf(!decisive.booleanValue());
                // For AND over TRUE, UNKNOWN, FALSE: TRUE changes nothing, UNKNOWN sets result to
                // null, and FALSE returns FALSE at once; without the last part the answer would be
                // UNKNOWN.
                for (Iterator i = compound.getCriteria().iterator(); i.hasNext();) {
                    Boolean part = evaluateTristate((Criteria)i.next(), elements, tuple, variables, context);
                    if (decisive.equals(part)) {
                        return decisive;
                    }
                    if (part == null) {
                        result = null;
                    }
                }
                return result;
            }
            if (criteria instanceof NotCriteria) {
                // not keeps UNKNOWN as UNKNOWN.
                return not(evaluateTristate(((NotCriteria)criteria).getCriteria(), elements, tuple, variables, context));
            }
            if (criteria instanceof CompareCriteria) {
                CompareCriteria compare = (CompareCriteria)criteria;
                // Both sides are evaluated before compare turns a null side into UNKNOWN.
                Object left = value(compare.getLeftExpression(), elements, tuple, variables, context);
                Object right = value(compare.getRightExpression(), elements, tuple, variables, context);
                return compare(left, compare.getOperator(), right);
            }
            if (criteria instanceof BetweenCriteria) {
                BetweenCriteria between = (BetweenCriteria)criteria;
                Object value = value(between.getExpression(), elements, tuple, variables, context);
                Boolean lower = compare(value, CompareCriteria.GE, value(between.getLowerExpression(), elements, tuple, variables, context));
                Boolean upper = compare(value, CompareCriteria.LE, value(between.getUpperExpression(), elements, tuple, variables, context));
                // FALSE from either bound decides: 5 BETWEEN NULL AND 3 is FALSE (upper fails), so
                // NOT BETWEEN gives TRUE; 5 BETWEEN NULL AND 10 is UNKNOWN.
                Boolean result = Boolean.FALSE.equals(lower) || Boolean.FALSE.equals(upper) ? Boolean.FALSE
                                : (lower == null || upper == null ? null : Boolean.TRUE);
                return between.isNegated() ? not(result) : result;
            }
            if (criteria instanceof InCriteria) {
                InCriteria in = (InCriteria)criteria;
                // Only one branch runs, so evaluateIn is called once; negation flips TRUE and
                // FALSE but keeps UNKNOWN.
                return in.isNegated() ? not(evaluateIn(in, elements, tuple, variables, context)) : evaluateIn(in, elements, tuple, variables, context);
            }
            if (criteria instanceof IsNullCriteria) {
                IsNullCriteria isNull = (IsNullCriteria)criteria;
                // IS NULL and IS NOT NULL are never UNKNOWN.
                boolean result = value(isNull.getExpression(), elements, tuple, variables, context) == null;
                return Boolean.valueOf(result != isNull.isNegated());
            }
            if (criteria instanceof LikeCriteria) {
                LikeCriteria like = (LikeCriteria)criteria;
                Object left = value(like.getLeftExpression(), elements, tuple, variables, context);
                Object pattern = value(like.getRightExpression(), elements, tuple, variables, context);
                // A null value or pattern gives UNKNOWN before any conversion is tried.
                if (left == null || pattern == null) {
                    return null;
                }
                // Both sides are converted to strings; a failed conversion is wrapped by the
                // TransformationException handler below.
                boolean result = matchLike((String)DataTypeManager.transformValue(left, DataTypeManager.DefaultDataClasses.STRING),
                                           (String)DataTypeManager.transformValue(pattern, DataTypeManager.DefaultDataClasses.STRING),
                                           like.getEscapeChar());
                return Boolean.valueOf(result != like.isNegated());
            }
            // Without a context or its subquery evaluator, subquery criteria fall through to the
            // unsupported error.
            if (context != null && context.getSubqueryEvaluator() != null) {
                if (criteria instanceof ExistsCriteria) {
                    ExistsCriteria exists = (ExistsCriteria)criteria;
                    // EXISTS is TRUE when the subquery returns rows, NOT EXISTS when it returns
                    // none; never UNKNOWN.
                    return Boolean.valueOf(context.getSubqueryEvaluator().getValues(exists.getCommand(), elements, tuple, variables).isEmpty() == exists.isNegated());
                }
                if (criteria instanceof SubquerySetCriteria) {
                    SubquerySetCriteria set = (SubquerySetCriteria)criteria;
                    // Rebuilt as an IN over the subquery's values, so a null among them works as
                    // in a literal list: 2 NOT IN (1, NULL) is UNKNOWN.
                    return evaluateTristate(new InCriteria(set.getExpression(), constants(context.getSubqueryEvaluator().getValues(set.getCommand(), elements, tuple, variables), null, 0), set.isNegated()), elements, tuple, variables, context);
                }
                if (criteria instanceof SubqueryCompareCriteria) {
                    SubqueryCompareCriteria quantified = (SubqueryCompareCriteria)criteria;
                    // Each subquery value becomes left-operator-value; ALL joins them with AND,
                    // any other quantifier with OR, so an empty subquery makes ALL TRUE and the
                    // others FALSE.
                    List compares = constants(context.getSubqueryEvaluator().getValues(quantified.getCommand(), elements, tuple, variables), quantified.getLeftExpression(), quantified.getOperator());
                    return evaluateTristate(new CompoundCriteria(quantified.getPredicateQuantifier() == SubqueryCompareCriteria.ALL ? CompoundCriteria.AND : CompoundCriteria.OR, compares), elements, tuple, variables, context);
                }
            }
        } catch (ExpressionEvaluationException e) {
            throw new CriteriaEvaluationException(e, QueryPlugin.Util.getString("CriteriaEvaluator.failed", criteria, e.getMessage())); //$NON-NLS-1$
        } catch (TransformationException e) {
            throw new CriteriaEvaluationException(e, QueryPlugin.Util.getString("CriteriaEvaluator.failed", criteria, e.getMessage())); //$NON-NLS-1$
        }
        // Reached only when no branch above returned.
        throw new CriteriaEvaluationException(QueryPlugin.Util.getString("CriteriaEvaluator.unsupported", criteria)); //$NON-NLS-1$
    }

    /**
     * @return the values of a subquery as constants, or as comparisons of the left expression with
     * each when one is given
     */
    private static List constants(List values, Expression left, int operator) {
        List result = new ArrayList(values.size());
        for (Iterator i = values.iterator(); i.hasNext();) {
            // Each value, null included, is wrapped in a Constant so it can be re-evaluated as an
            // expression.
            Constant constant = new Constant(i.next());
            result.add(left == null ? constant : new CompareCriteria(left, operator, constant));
        }
        return result;
    }

    private static Object value(Expression expression, Map elements, List tuple, VariableContext variables, CommandContext context)
        throws ExpressionEvaluationException, BlockedException, BrabeLiaComponentException {
        return ExpressionEvaluator.evaluate(expression, elements, tuple, variables, context);
    }

    private static Boolean not(Boolean value) {
        return value == null ? null : Boolean.valueOf(!value.booleanValue());
    }

    /**
     * @param operator a {@link CompareCriteria} operator
     * @return the comparison, or null (UNKNOWN) when either value is null
     */
    private static Boolean compare(Object left, int operator, Object right) throws ExpressionEvaluationException {
        // Nulls never reach ExpressionEvaluator.compare, which expects non-null values.
        if (left == null || right == null) {
            return null;
        }
        int c = ExpressionEvaluator.compare(left, right);
        switch (operator) {
            case CompareCriteria.EQ: return Boolean.valueOf(c == 0);
            case CompareCriteria.NE: return Boolean.valueOf(c != 0);
            case CompareCriteria.LT: return Boolean.valueOf(c < 0);
            case CompareCriteria.GT: return Boolean.valueOf(c > 0);
            case CompareCriteria.LE: return Boolean.valueOf(c <= 0);
            // GE and any operator value not listed above are both treated as greater-or-equal.
            default: return Boolean.valueOf(c >= 0);
        }
    }

    /**
     * TRUE if a value of the list equals the expression's value; else UNKNOWN if the expression or
     * some value of the list is null; else FALSE.
     */
    private static Boolean evaluateIn(InCriteria in, Map elements, List tuple, VariableContext variables, CommandContext context)
        throws ExpressionEvaluationException, BlockedException, BrabeLiaComponentException {
        Object value = value(in.getExpression(), elements, tuple, variables, context);
        // A null tested value gives UNKNOWN without evaluating the list.
        if (value == null) {
            return null;
        }
        Boolean result = Boolean.FALSE;
        for (Iterator i = in.getValues().iterator(); i.hasNext();) {
            // Items are evaluated in order, and a match returns at once: 3 IN (1, NULL, 3) is
            // TRUE, 3 IN (1, NULL) is UNKNOWN, and 3 IN () is FALSE.
            Boolean equal = compare(value, CompareCriteria.EQ, value((Expression)i.next(), elements, tuple, variables, context));
            if (equal == null) {
                result = null;
            } else if (equal.booleanValue()) {
                return Boolean.TRUE;
            }
        }
        return result;
    }

    /**
     * LIKE: % matches any characters, _ one character; the escape character (0 for none) makes
     * the next %, _ or escape character stand for itself.
     */
    static boolean matchLike(String value, String pattern, char escape) throws CriteriaEvaluationException {
        StringBuffer regex = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // The escape test comes before the % and _ tests, so with escape '\' the pattern "a\%"
            // matches only "a%"; an escape at the end, or before any other character, throws.
            if (escape != 0 && c == escape) {
                i++;
                if (i == pattern.length() || (pattern.charAt(i) != '%' && pattern.charAt(i) != '_' && pattern.charAt(i) != escape)) {
                    throw new CriteriaEvaluationException(QueryPlugin.Util.getString("CriteriaEvaluator.bad_escape", pattern, String.valueOf(escape))); //$NON-NLS-1$
                }
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(i))));
            } else if (c == '%') {
                regex.append(".*"); //$NON-NLS-1$
            } else if (c == '_') {
                regex.append('.');
            } else {
                // Every literal character is quoted, so regex metacharacters such as '.' or '*' in
                // the pattern match only themselves.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // DOTALL lets % and _ match line breaks, and matches() requires the whole value to fit:
        // "abc" LIKE "a_c" is true, "abcd" is not.
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }
}

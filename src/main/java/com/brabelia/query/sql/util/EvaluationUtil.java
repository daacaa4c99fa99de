package com.brabelia.query.sql.util;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.ExpressionEvaluationException;
import com.brabelia.query.eval.ExpressionEvaluator;
import com.brabelia.query.function.FunctionDescriptor;
import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.ExistsCriteria;
import com.brabelia.query.sql.lang.Insert;
import com.brabelia.query.sql.lang.StoredProcedure;
import com.brabelia.query.sql.lang.SubqueryCompareCriteria;
import com.brabelia.query.sql.lang.SubquerySetCriteria;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.AggregateSymbol;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.DeferredExpression;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.symbol.Reference;
import com.brabelia.query.sql.symbol.ScalarSubquery;
import com.brabelia.query.util.CommandContext;

import java.util.List;

/**
 * Tells whether language objects can be evaluated before the command runs, and evaluates the
 * values of a command that can.
 */
public class EvaluationUtil {

    private EvaluationUtil() {
    }

    /**
     * True for a value known before the command runs: a constant, a deferred expression, or a
     * parameter reference when references count.
     */
    public static boolean isConstant(Expression expression, boolean includeReferences) {
        return expression instanceof Constant || expression instanceof DeferredExpression
            || (includeReferences && expression instanceof Reference);
    }

    /**
     * True when the object holds no element, aggregate, parameter reference or subquery, and
     * each of its functions is known to the function library and deterministic (within the
     * command run too, unless asked for fully deterministic functions).
     */
    public static boolean isEvaluatable(LanguageObject obj, final boolean deterministicOnly) {
        LanguageVisitor visitor = new LanguageVisitor() {
            public void visit(ElementSymbol o) {
                setAbort(true);
            }
            public void visit(AggregateSymbol o) {
                setAbort(true);
            }
            public void visit(Reference o) {
                setAbort(true);
            }
            public void visit(DeferredExpression o) {
                setAbort(true);
            }
            public void visit(ScalarSubquery o) {
                setAbort(true);
            }
            public void visit(SubquerySetCriteria o) {
                setAbort(true);
            }
            public void visit(ExistsCriteria o) {
                setAbort(true);
            }
            public void visit(SubqueryCompareCriteria o) {
                setAbort(true);
            }
            public void visit(Function o) {
                FunctionDescriptor descriptor = FunctionAnalyzer.getDescriptor(o);
                int limit = deterministicOnly ? FunctionDescriptor.DETERMINISTIC : FunctionDescriptor.COMMAND_DETERMINISTIC;
                if (descriptor == null || descriptor.getDeterministic() > limit) {
                    setAbort(true);
                }
            }
        };
        PreOrderNavigator.doVisit(obj, visitor, false);
        return !visitor.shouldAbort();
    }

    /**
     * Replaces the values of a stored procedure's parameters or an insert's values that can be
     * evaluated by their constants.
     * @param deep also in the command's sub-commands
     * @param requireDeterministic evaluate only deterministic functions
     */
    public static void evaluateCommand(Command command, boolean deep, boolean requireDeterministic, CommandContext context)
        throws ExpressionEvaluationException, BrabeLiaComponentException {
        List values = null;
        if (command instanceof StoredProcedure) {
            values = ((StoredProcedure)command).getParameters();
        } else if (command instanceof Insert) {
            values = ((Insert)command).getValues();
        }
        for (int i = 0; values != null && i < values.size(); i++) {
            Expression value = (Expression)values.get(i);
            if (!(value instanceof Constant) && isEvaluatable(value, requireDeterministic)) {
                Object result = ExpressionEvaluator.evaluateInContext(value, null, null, null, context);
                values.set(i, new Constant(result, value.getType()));
            }
        }
        if (deep) {
            List subCommands = command.getSubCommands();
            for (int i = 0; i < subCommands.size(); i++) {
                evaluateCommand((Command)subCommands.get(i), deep, requireDeterministic, context);
            }
        }
    }
}

/*
 * Looks up function descriptors in the shared library from FunctionLibraryManager, by name and
 * exact argument classes or with implicit conversions. It also looks up conversion functions
 * between two types, then invokes one directly, and evaluates parsed SQL through
 * ExpressionEvaluator. Eval passes no element map and no row, so the expressions may hold only
 * literals and functions. Results, NULL propagation and the exceptions for bad input are checked
 * last.
 */
package com.brabelia.query.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import com.brabelia.api.exception.query.ExpressionEvaluationException;
import com.brabelia.api.exception.query.FunctionExecutionException;
import com.brabelia.api.exception.query.InvalidFunctionException;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.query.eval.ExpressionEvaluator;
import com.brabelia.query.parser.QueryParser;

import org.junit.jupiter.api.Test;

/**
 * Lookup of functions by name and argument types, and function results (evaluating parsed SQL).
 */
class FunctionLibraryTest {

    /**
     * Shared by all tests; no test changes it.
     */
    private static final FunctionLibrary LIBRARY = FunctionLibraryManager.getFunctionLibrary();
    private static final Class INTEGER = DataTypeManager.DefaultDataClasses.INTEGER;
    private static final Class STRING = DataTypeManager.DefaultDataClasses.STRING;

    private static Object eval(String sql) throws Exception {
        // No elements and no row: an element reference has nothing to resolve against.
        return ExpressionEvaluator.evaluate(new QueryParser().parseExpression(sql), null, null);
    }

    @Test
    void lookup() {
        assertEquals(INTEGER, LIBRARY.findFunction("+", new Class[] {INTEGER, INTEGER}).getReturnType());
        // The name is matched without regard to case, and the descriptor holds the lower-case
        // name.
        assertEquals("concat", LIBRARY.findFunction("CONCAT", new Class[] {STRING, STRING}).getName());
        // Exact lookup: int + long has no exact match, nor has "+" with one argument or an unknown
        // name.
        assertNull(LIBRARY.findFunction("+", new Class[] {INTEGER, DataTypeManager.DefaultDataClasses.LONG}));
        assertNull(LIBRARY.findFunction("+", new Class[] {INTEGER}));
        assertNull(LIBRARY.findFunction("nosuch", new Class[0]));
        // implicit conversions: to the nearest wider form
        assertEquals(DataTypeManager.DefaultDataClasses.LONG,
                     LIBRARY.findFunctionWithConversions("+", new Class[] {INTEGER, DataTypeManager.DefaultDataClasses.LONG}).getReturnType());
        assertEquals(DataTypeManager.DefaultDataClasses.DOUBLE,
                     LIBRARY.findFunctionWithConversions("*", new Class[] {DataTypeManager.DefaultDataClasses.DOUBLE, INTEGER}).getReturnType());
        // No implicit conversion turns a string into a number for "+".
        assertNull(LIBRARY.findFunctionWithConversions("+", new Class[] {STRING, INTEGER}));
        // now's descriptor is marked COMMAND_DETERMINISTIC.
        assertEquals(FunctionDescriptor.COMMAND_DETERMINISTIC, LIBRARY.findFunction("now", new Class[0]).getDeterministic());
        // conversions
        assertEquals(DataTypeManager.DefaultDataClasses.DATE, LIBRARY.findConversion(STRING, DataTypeManager.DefaultDataClasses.DATE).getReturnType());
        // No conversion exists from date to integer.
        assertNull(LIBRARY.findConversion(DataTypeManager.DefaultDataClasses.DATE, INTEGER));
    }

    @Test
    void invokeConversionAndItsFailure() throws Exception {
        FunctionDescriptor toInteger = LIBRARY.findConversion(STRING, INTEGER);
        // A conversion takes the value and the target type's name as its two arguments.
        assertEquals(Integer.valueOf(12), LIBRARY.invokeFunction(toInteger, new Object[] {"12", "integer"}));
        // the rewriter folds a comparison with a value that can't convert on this failure
        assertThrows(FunctionExecutionException.class, () -> LIBRARY.invokeFunction(toInteger, new Object[] {"x", "integer"}));
        // Leaving out the type name is a wrong call, not a failed conversion, so a different
        // exception is raised.
        assertThrows(InvalidFunctionException.class, () -> LIBRARY.invokeFunction(toInteger, new Object[] {"12"}));
    }

    @Test
    void results() throws Exception {
        // Multiplication binds first: 2 * 3 = 6, plus 1 gives 7.
        assertEquals(Integer.valueOf(7), eval("1 + 2 * 3"));
        // Going through toString compares by value, whatever numeric class the sum has.
        assertEquals(new BigDecimal("3.5"), new BigDecimal(eval("1 + 2.5").toString()));
        // Positions start at 1: from "e" at position 2, 3 characters give "ell", and "l" is found
        // at 3.
        assertEquals("ell", eval("substring('hello', 2, 3)"));
        assertEquals(Integer.valueOf(3), eval("locate('l', 'hello')"));
        assertEquals("AB", eval("upper(concat('a', 'b'))"));
        assertEquals(Integer.valueOf(12), eval("convert('12', integer)"));
        // 29 February exists in 2024, so the leap day parses, and the result is a java.sql.Date.
        assertEquals(java.sql.Date.valueOf("2024-02-29"), eval("parsedate('29.02.2024', 'dd.MM.yyyy')"));
        assertEquals("2024/02", eval("formatdate(parsedate('29.02.2024', 'dd.MM.yyyy'), 'yyyy/MM')"));
        // The list pairs a value with its result, and a trailing single item is the default: 2
        // matches "two", and 3 matches nothing, giving "other".
        assertEquals("two", eval("decodestring(2, '1,one,2,two,other')"));
        assertEquals("other", eval("decodestring(3, '1,one,2,two,other')"));
    }

    @Test
    void nullsAndErrors() throws Exception {
        // A NULL operand makes the whole result null.
        assertNull(eval("concat('a', NULL)"));
        assertNull(eval("NULL + 1"));
        // nvl and ifnull return their first argument that is not null.
        assertEquals("x", eval("nvl(NULL, 'x')"));
        assertEquals(Integer.valueOf(1), eval("ifnull(1, 2)"));
        ExpressionEvaluationException e = assertThrows(ExpressionEvaluationException.class, () -> eval("1 / 0"));
        assertTrue(e.getMessage().contains("zero"), e.getMessage());
        // 2147483647 is Integer.MAX_VALUE, so adding 1 raises an error instead of giving a wrapped
        // value.
        assertThrows(ExpressionEvaluationException.class, () -> eval("2147483647 + 1"));
        assertThrows(ExpressionEvaluationException.class, () -> eval("cast('abc' AS integer)"));
        // An unknown function is reported when the expression is evaluated.
        assertThrows(ExpressionEvaluationException.class, () -> eval("nosuch(1)"));
    }
}

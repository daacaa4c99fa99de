/*
 * Parses criteria and expressions with QueryParser and evaluates them on one fixed row. ELEMENTS
 * maps each element symbol to its index in ROW. evaluateTristate gives null for UNKNOWN, and the
 * parameterized test turns its result into TRUE, FALSE or UNKNOWN to compare with the CSV column.
 * Further tests check that bad escapes, unknown elements and failed conversions raise
 * CriteriaEvaluationException, and how CASE expressions handle NULL.
 */
package com.brabelia.query.eval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.brabelia.api.exception.query.CriteriaEvaluationException;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.sql.symbol.ElementSymbol;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

/**
 * Criteria and expressions evaluated on the row a = NULL, b = 1, s = 'x_y', in three-valued logic.
 */
class CriteriaEvaluatorTest {

    /**
     * Raw map from element symbol to position: a is 0 (null), b is 1 (1), s is 2 ("x_y").
     */
    private static final Map ELEMENTS = new HashMap();
    private static final List ROW = Arrays.asList(new Object[] {null, Integer.valueOf(1), "x_y"});

    static {
        ELEMENTS.put(new ElementSymbol("a"), Integer.valueOf(0));
        ELEMENTS.put(new ElementSymbol("b"), Integer.valueOf(1));
        ELEMENTS.put(new ElementSymbol("s"), Integer.valueOf(2));
    }

    private static Boolean tristate(String criteria) throws Exception {
        return CriteriaEvaluator.evaluateTristate(new QueryParser().parseCriteria(criteria), ELEMENTS, ROW);
    }

    /** expected: TRUE, FALSE or UNKNOWN */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        // a NULL operand makes a comparison UNKNOWN, and NOT keeps it UNKNOWN
        "a = 1 | UNKNOWN", "a <> 1 | UNKNOWN", "NOT (a = 1) | UNKNOWN", "NOT (b = 1) | FALSE",
        "a IS NULL | TRUE", "a IS NOT NULL | FALSE", "b IS NULL | FALSE",
        // AND / OR tables
        "a = 1 AND b = 2 | FALSE", "a = 1 AND b = 1 | UNKNOWN", "b = 1 AND b < 2 | TRUE",
        "a = 1 OR b = 1 | TRUE", "a = 1 OR b = 2 | UNKNOWN", "b = 2 OR b > 1 | FALSE",
        // IN with NULL
        "b IN (2, NULL) | UNKNOWN", "b IN (1, NULL) | TRUE", "b NOT IN (2, NULL) | UNKNOWN", "b NOT IN (2, 3) | TRUE", "a IN (1, 2) | UNKNOWN",
        // BETWEEN
        "b BETWEEN 0 AND 2 | TRUE", "b BETWEEN a AND 0 | FALSE", "b NOT BETWEEN a AND 5 | UNKNOWN",
        // LIKE with escapes; characters of regular expressions are plain characters
        "s LIKE 'x\\_y' ESCAPE '\\' | TRUE", "'xzy' LIKE 'x\\_y' ESCAPE '\\' | FALSE", "s LIKE 'x%' | TRUE", "s NOT LIKE '_\\__' ESCAPE '\\' | FALSE",
        "'a.c' LIKE 'a.c' | TRUE", "'abc' LIKE 'a.c' | FALSE", "a LIKE '%' | UNKNOWN",
        // values of different numeric classes compare by value
        "b = 1.0 | TRUE", "b < 1.5 | TRUE",
    })
    void threeValuedLogic(String criteria, String expected) throws Exception {
        Boolean result = tristate(criteria);
        // Boolean.TRUE.toString() is "true", so it is upper-cased to match the CSV; the criteria
        // text is the failure message.
        assertEquals(expected, result == null ? "UNKNOWN" : result.toString().toUpperCase(), criteria);
    }

    @Test
    void errors() {
        // In 'x\y' the escape is followed by "y", which is not a wildcard, so evaluation fails.
        assertThrows(CriteriaEvaluationException.class, () -> tristate("s LIKE 'x\\y' ESCAPE '\\'"));
        // c has no entry in ELEMENTS.
        assertThrows(CriteriaEvaluationException.class, () -> tristate("c = 1"));
        // 'x' cannot convert to an integer.
        assertThrows(CriteriaEvaluationException.class, () -> tristate("b = convert('x', integer)"));
    }

    /**
     * The "|" delimiter lets CASE texts keep their commas, and nullValues turns the expected
     * "NULL" into a real null. "CASE a WHEN NULL" gives 'other' because a = NULL is UNKNOWN, not
     * TRUE.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', nullValues = "NULL", value = {
        "CASE b WHEN 2 THEN 'two' WHEN 1 THEN 'one' ELSE 'other' END | one",
        "CASE a WHEN NULL THEN 'null' ELSE 'other' END | other",
        "CASE b WHEN 2 THEN 'two' END | NULL",
        "CASE WHEN a = 1 THEN 'a' WHEN b = 1 THEN 'b' END | b",
        "CASE WHEN a IS NULL THEN s END | x_y",
        "CASE WHEN b > 1 THEN 'big' ELSE ifnull(a, 'none') END | none",
    })
    void caseExpressions(String expression, String expected) throws Exception {
        assertEquals(expected, ExpressionEvaluator.evaluate(new QueryParser().parseExpression(expression), ELEMENTS, ROW));
    }
}

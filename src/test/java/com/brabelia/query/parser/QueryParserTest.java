/*
 * Round-trips SQL through the parser: each statement is parsed, printed with toString and parsed
 * again, and the two commands must be equal. Further tests check the tree built for AND over OR
 * and INTERSECT over UNION, and a criteria parsed on its own. The last test checks the line and
 * column that a syntax error reports.
 */
package com.brabelia.query.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.api.exception.query.QueryParserException;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.JoinPredicate;
import com.brabelia.query.sql.lang.JoinType;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.SetQuery;
import com.brabelia.query.sql.proc.CreateUpdateProcedureCommand;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/**
 * Parsing SQL of each kind, and printing it back: the printed SQL parses to an equal command.
 */
class QueryParserTest {

    /**
     * Checks three things: the reparsed command equals the first, printing it again gives the same
     * text, and a clone equals the original. Returns the first parse so callers can inspect its
     * tree.
     */
    private static Command roundTrip(String sql) throws QueryParserException {
        Command command = new QueryParser().parseCommand(sql);
        String printed = command.toString();
        Command again = new QueryParser().parseCommand(printed);
        // The printed SQL is the failure message, to show which text did not round-trip.
        assertEquals(command, again, printed);
        assertEquals(printed, again.toString());
        assertEquals(command, command.clone());
        return command;
    }

    /**
     * One run per string, covering queries, set operations, SELECT INTO, inserts, updates,
     * deletes, EXEC, procedures and quoted identifiers. In the Java strings \\ is one backslash
     * and \" a double quote, while '' is SQL's quote inside a literal.
     */
    @ParameterizedTest
    @ValueSource(strings = {
        "SELECT a, b AS x, 'it''s' AS s, 1.5, -2, ? FROM g WHERE a = ? ORDER BY a, x DESC",
        "SELECT *, g.* FROM pm1.g1 AS g",
        "SELECT DISTINCT concat(a, 'x') || b, (a + 2) * 3 - 1, convert(a, long), CAST(b AS string), left(a, 2) FROM g",
        "SELECT CASE a WHEN 1 THEN 'one' WHEN 2 THEN 'two' ELSE 'many' END, CASE WHEN a > 1 AND b IS NULL THEN 1 END FROM g",
        "SELECT g1.a FROM g1 INNER JOIN g2 ON g1.a = g2.a AND g1.b <> g2.b LEFT OUTER JOIN g3 ON g3.a = g1.a, g4 CROSS JOIN (g5 FULL OUTER JOIN g6 ON g5.x = g6.x)",
        "SELECT x.a FROM (SELECT a FROM g WHERE b >= 2) AS x RIGHT OUTER JOIN g2 ON x.a = g2.a",
        "SELECT a FROM g WHERE (a IN (1, 2, 3) OR b NOT IN (SELECT b FROM h)) AND NOT (c LIKE 'a%' ESCAPE '\\') AND d NOT BETWEEN 1 AND 5",
        "SELECT a FROM g WHERE EXISTS (SELECT 1 FROM h WHERE h.a = g.a) AND NOT EXISTS (SELECT b FROM k) AND a < ALL (SELECT a FROM h) AND b IS NOT NULL",
        "SELECT a, COUNT(*), SUM(DISTINCT b), MAX(c) + 1 FROM g GROUP BY a, d HAVING COUNT(*) > 2 ORDER BY a LIMIT 5, 10",
        "SELECT a FROM g WHERE d = {d'2001-02-03'} AND t < {ts'2001-02-03 04:05:06.7'} AND u = TRUE OPTION MAKEDEP g, h NOCACHE",
        "SELECT a FROM g UNION SELECT a FROM h UNION ALL SELECT b FROM k ORDER BY a LIMIT 3",
        "SELECT a FROM g INTERSECT ALL SELECT a FROM h EXCEPT (SELECT a FROM k UNION SELECT b FROM m)",
        "SELECT a INTO #temp FROM g",
        "INSERT INTO g (a, b) VALUES (1, 'x')",
        "INSERT INTO g (a) SELECT b FROM h WHERE c = 1",
        "UPDATE g SET a = 1, b = b || 'x' WHERE c = 2",
        "DELETE FROM g WHERE a IS NULL OPTION MAKENOTDEP g",
        "EXEC proc1(1, 'x', a)",
        "CREATE PROCEDURE BEGIN DECLARE integer x = 1; x = x + 1; IF(x > 1) BEGIN SELECT a FROM g; END ELSE BEGIN ERROR 'no'; END END",
        "CREATE UPDATE PROCEDURE BEGIN LOOP ON (SELECT a FROM g) AS c BEGIN IF(c.a = 1) BEGIN BREAK; END CONTINUE; END WHILE(x < 3) BEGIN x = (SELECT MAX(a) FROM g); INSERT INTO h (a) VALUES (INPUT.a); END ROWS_UPDATED = UPDATE h SET a = INPUT.a; "
            + "IF(HAS = CRITERIA ON (v.a)) BEGIN UPDATE h SET a = 1 WHERE TRANSLATE LIKE CRITERIA ON (v.b) WITH (b = h.b); END DELETE FROM h WHERE TRANSLATE CRITERIA; END",
        "SELECT \"select\".\"a b\" FROM \"select\""
    })
    void printedSqlParsesToAnEqualCommand(String sql) throws Exception {
        roundTrip(sql);
    }

    @Test
    void readsStructure() throws Exception {
        // Parsed as a = 1 OR (b = 2 AND c = 3), so AND binds tighter than OR, and the printed
        // criteria add the parentheses.
        Query query = (Query)roundTrip("SELECT a FROM g1 JOIN g2 ON g1.x = g2.x WHERE a = 1 OR b = 2 AND c = 3");
        JoinPredicate join = (JoinPredicate)query.getFrom().getClauses().get(0);
        assertEquals(JoinType.JOIN_INNER, join.getJoinType());
        assertEquals("a = 1 OR (b = 2 AND c = 3)", query.getCriteria().toString());
        // Parsed as g UNION (h INTERSECT k), so the union's second query is itself a set query.
        SetQuery union = (SetQuery)roundTrip("SELECT a FROM g UNION SELECT a FROM h INTERSECT SELECT a FROM k");
        assertInstanceOf(SetQuery.class, union.getQueries().get(1), "INTERSECT binds tighter than UNION");
        // Even CREATE PROCEDURE with an empty body parses to the update-procedure command type.
        assertInstanceOf(CreateUpdateProcedureCommand.class, roundTrip("CREATE PROCEDURE BEGIN END"));
        // parseCriteria reads a criteria alone, with no SELECT around it, and printing wraps each
        // nested arithmetic term in parentheses.
        Criteria crit = new QueryParser().parseCriteria("(a + 1) * 2 = b");
        assertInstanceOf(CompareCriteria.class, crit);
        assertEquals("((a + 1) * 2) = b", crit.toString());
    }

    @Test
    void syntaxErrorNamesItsPosition() {
        // Columns count from 1 on the second line, and "FROM g WHERE a = " takes 17 characters, so
        // the second = stands at column 18, where the error is reported.
        QueryParserException e = assertThrows(QueryParserException.class, () -> new QueryParser().parseCommand("SELECT a\nFROM g WHERE a = = 1")); //$NON-NLS-1$
        assertEquals(2, e.getLine());
        assertEquals(18, e.getColumn());
        assertTrue(e.getMessage().contains("18"), e.getMessage());
        // The string is never closed, and the error points at its opening quote, the 8th
        // character.
        e = assertThrows(QueryParserException.class, () -> new QueryParser().parseCommand("SELECT 'abc FROM g")); //$NON-NLS-1$
        assertEquals(8, e.getColumn());
    }
}

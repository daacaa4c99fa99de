package com.brabelia.query.rewriter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabelia.common.types.DataTypeManager;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.proc.CommandStatement;
import com.brabelia.query.sql.proc.CreateUpdateProcedureCommand;
import com.brabelia.query.sql.symbol.ElementSymbol;

import org.junit.jupiter.api.Test;

/**
 * The rewriter on parsed commands, as the engine runs it after the resolver. The elements of
 * these commands are typed the way the resolver types them: names starting with s are strings,
 * with i integers, with t timestamps.
 */
class QueryRewriterTest {

    private static String rewrite(String sql) throws Exception {
        Command command = new QueryParser().parseCommand(sql);
        PreOrderNavigator.doVisit(command, new LanguageVisitor() {
            public void visit(ElementSymbol e) {
                String name = e.getShortName();
                e.setType(name.startsWith("s") ? DataTypeManager.DefaultDataClasses.STRING //$NON-NLS-1$
                    : name.startsWith("t") ? DataTypeManager.DefaultDataClasses.TIMESTAMP : DataTypeManager.DefaultDataClasses.INTEGER); //$NON-NLS-1$
            }
        });
        return QueryRewriter.rewrite(command, null, null, null).toString();
    }

    @Test
    void foldsConstantExpressions() throws Exception {
        assertEquals("SELECT 3, 'ab', i1 FROM g WHERE i1 = 6", rewrite("SELECT 1 + 2, concat('a', 'b'), i1 FROM g WHERE i1 = 2 * 3")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("UPDATE g SET s1 = 'xy' WHERE i1 = 2", rewrite("UPDATE g SET s1 = 'x' || 'y' WHERE i1 = 4 / 2")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("INSERT INTO g (i1) VALUES (5)", rewrite("INSERT INTO g (i1) VALUES (2 + 3)")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    void simplifiesCriteria() throws Exception {
        // TRUE parts drop out, a TRUE WHERE goes away, FALSE and UNKNOWN decide an AND
        assertEquals("SELECT i1 FROM g WHERE i1 = 1", rewrite("SELECT i1 FROM g WHERE 1 = 1 AND i1 = 1 AND (1 = 0 OR i1 = 1)")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("SELECT i1 FROM g", rewrite("SELECT i1 FROM g WHERE NOT (1 = 0)")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("SELECT i1 FROM g WHERE 1 = 0", rewrite("SELECT i1 FROM g WHERE i1 = NULL AND i2 = 1")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("SELECT i1 FROM g WHERE i2 = 1", rewrite("SELECT i1 FROM g WHERE i1 = NULL OR i2 = 1")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("SELECT i1 FROM g WHERE NULL <> NULL", rewrite("SELECT i1 FROM g WHERE NOT (i1 = NULL)")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("SELECT i1 FROM g", rewrite("SELECT i1 FROM g WHERE NULL IS NULL")); //$NON-NLS-1$ //$NON-NLS-2$
        // constants go to the right, BETWEEN becomes two comparisons, IN of one value a comparison
        assertEquals("SELECT i1 FROM g WHERE i1 > 5 AND i2 >= 1 AND i2 <= 3 AND i3 = 4", //$NON-NLS-1$
            rewrite("SELECT i1 FROM g WHERE 5 < i1 AND i2 BETWEEN 1 AND 3 AND i3 IN (4, 2 + 2)")); //$NON-NLS-1$
        assertEquals("SELECT i1 FROM g1 INNER JOIN g2 ON g1.i1 = g2.i1 WHERE g1.i2 = 1", //$NON-NLS-1$
            rewrite("SELECT i1 FROM g1 INNER JOIN g2 ON g1.i1 = g2.i1 AND 1 = 1 WHERE g1.i2 = 1")); //$NON-NLS-1$
    }

    @Test
    void rewritesCaseAndConversions() throws Exception {
        assertEquals("SELECT 'b' AS x FROM g", rewrite("SELECT CASE 2 WHEN 1 THEN 'a' WHEN 1 + 1 THEN 'b' END AS x FROM g")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("SELECT CASE WHEN i1 = 1 THEN 'y' ELSE 'z' END FROM g", //$NON-NLS-1$
            rewrite("SELECT CASE WHEN 1 = 0 THEN 'x' WHEN i1 = 1 THEN 'y' ELSE 'z' END FROM g")); //$NON-NLS-1$
        assertEquals("SELECT CASE s1 WHEN 'a' THEN 1 WHEN 'b' THEN 2 ELSE 'z' END FROM g", //$NON-NLS-1$
            rewrite("SELECT decodestring(s1, 'a,1,b,2,z') FROM g")); //$NON-NLS-1$
        // a conversion of a constant folds, a conversion to the type it has goes away, and an
        // element converted to a string and compared with a string is compared unconverted
        assertEquals("SELECT 12, i1 FROM g WHERE i1 = 5", rewrite("SELECT convert('12', integer), cast(i1 AS integer) FROM g WHERE convert(i1, string) = '5'")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("SELECT i1 FROM g WHERE i1 = 5", rewrite("SELECT i1 FROM g WHERE i1 + 2 = 7")); //$NON-NLS-1$ //$NON-NLS-2$
        // 'x' is no integer: the comparison holds for every i1 that is not null
        assertEquals("SELECT i1 FROM g WHERE i1 = i1", rewrite("SELECT i1 FROM g WHERE convert(i1, string) <> 'x'")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    void rewritesProcedureBlocks() throws Exception {
        CreateUpdateProcedureCommand proc = (CreateUpdateProcedureCommand)new QueryParser().parseCommand(
            "CREATE PROCEDURE BEGIN SELECT i1 INTO #t FROM g; SELECT i2 INTO #u FROM g; SELECT #t.i1 FROM #t; " //$NON-NLS-1$
            + "IF(1 = 1) BEGIN x = 1 + 1; END ELSE BEGIN x = 3; END IF(i1 = NULL) BEGIN ERROR 'a'; END END"); //$NON-NLS-1$
        // the resolver registers the commands of the statements as sub-commands
        for (Object statement : proc.getBlock().getStatements()) {
            if (statement instanceof CommandStatement) {
                proc.addSubCommand(((CommandStatement)statement).getCommand());
            }
        }
        // #u is read by no command, a TRUE condition keeps its block, an UNKNOWN one drops its own
        assertEquals("CREATE PROCEDURE BEGIN SELECT i1 INTO #t FROM g; SELECT #t.i1 FROM #t; IF(1 = 1) BEGIN x = 2; END END", //$NON-NLS-1$
            QueryRewriter.rewrite(proc, null, null, null).toString());
    }

    @Test
    void leavesWhatItCannotChange() throws Exception {
        String sql = "SELECT i1, s1 FROM g WHERE i1 = i2 AND s1 LIKE 'a%' AND rand() > 0.5 ORDER BY i1 LIMIT 3"; //$NON-NLS-1$
        assertEquals(sql, rewrite(sql));
        // integer division drops remainders: i1 * 2 = 7 has no integer inverse
        assertEquals("SELECT i1 FROM g WHERE (i1 * 2) = 7", rewrite("SELECT i1 FROM g WHERE i1 * 2 = 7")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("SELECT i1 FROM g WHERE s1 LIKE 'a%'", rewrite("SELECT i1 FROM g WHERE s1 LIKE 'a%' ESCAPE '!'")); //$NON-NLS-1$ //$NON-NLS-2$
    }
}

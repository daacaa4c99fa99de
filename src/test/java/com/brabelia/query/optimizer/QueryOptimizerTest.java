package com.brabelia.query.optimizer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.dqp.tools.mmshell.MMShell;
import com.brabelia.dqp.tools.mmshell.ShellTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SQL typed into a shell on a VDB of two H2 sources, S1 (A, B, T) and S2 (C), and the views of V
 * (W with update procedures, W2 with none for a delete, W4 a join of both): resolved, planned, processed, and its commands run by
 * the sources' JDBC connectors. The plan printed and the statements the sources ran tell where
 * each part was done.
 */
public class QueryOptimizerTest extends ShellTestSupport {

    private static final String VIEWS = """
        <?xml version="1.0" encoding="ASCII"?>
        <xmi:XMI xmi:version="2.0" xmlns:xmi="http://www.omg.org/XMI" xmlns:ecore="http://www.eclipse.org/emf/2002/Ecore" xmlns:relational="http://www.brabelia.com/metamodels/Relational">
          <ecore:EAnnotation source="http://www.brabelia.com/metamodels/Relational"><details key="modelType" value="VIRTUAL"/></ecore:EAnnotation>
          <relational:View name="W" selectSql="SELECT ID, NAME FROM A"
              insertSql="CREATE PROCEDURE BEGIN DECLARE integer n = 0; LOOP ON (SELECT c.ID, INPUT.ID AS k FROM C AS c) AS cur BEGIN IF (cur.ID &gt; cur.k) BEGIN n = n + n + cur.ID; BREAK; END END
                SELECT c.ID INTO #t FROM C AS c WHERE c.ID > INPUT.ID AND c.ID >= n; IF (CHANGING.NAME = TRUE) BEGIN INSERT INTO #t (ID) VALUES (INPUT.ID); END
                LOOP ON (SELECT #t.ID FROM #t) AS t BEGIN INSERT INTO B (ID, A_ID) VALUES (t.ID, n); END ROWS_UPDATED = SELECT SUM(#t.ID) FROM #t; END"
              updateSql="CREATE PROCEDURE BEGIN DECLARE integer k; k = UPDATE A SET NAME = INPUT.NAME WHERE TRANSLATE CRITERIA ON (ID); ROWS_UPDATED = k; END"
              deleteSql="CREATE PROCEDURE BEGIN IF (HAS CRITERIA ON (V.W.ID)) BEGIN DELETE FROM B WHERE EXISTS (SELECT ID FROM A WHERE ID = B.A_ID AND TRANSLATE CRITERIA ON (V.W.ID)); ROWS_UPDATED = DELETE FROM A WHERE TRANSLATE CRITERIA ON (V.W.ID) WITH (ID = A.ID + 0); END END">
            <columns name="ID" nativeType="INTEGER"/><columns name="NAME" nativeType="VARCHAR"/>
          </relational:View>
          <relational:View name="W2" selectSql="SELECT w.ID, w.NAME FROM A AS w WHERE w.ID &lt; 3"
              updateSql="CREATE PROCEDURE BEGIN DECLARE double x = 0.5; ROWS_UPDATED = UPDATE A SET NAME = concat(INPUT.NAME, formatdouble(0.25, '0.00')) WHERE TRANSLATE CRITERIA AND ID &gt; x; END">
            <columns name="ID" nativeType="INTEGER"/><columns name="NAME" nativeType="VARCHAR"/>
          </relational:View>
          <relational:View name="W3" selectSql="SELECT ID AS K, NAME FROM V.W"
              insertSql="CREATE PROCEDURE BEGIN ROWS_UPDATED = SELECT MAX(ID) FROM A WHERE ID IN (SELECT c.ID FROM C AS c WHERE c.ID > INPUT.K); END"
              updateSql="CREATE PROCEDURE BEGIN DECLARE integer m = 1; SELECT ID INTO #u FROM A WHERE ID = m; DECLARE integer j = SELECT COUNT(*) FROM #u WHERE ID = m;
                SELECT ID INTO #e FROM C; IF (EXISTS (SELECT ID FROM #e WHERE ID &gt; 3)) BEGIN INSERT INTO B (ID, A_ID) SELECT 40, j FROM A WHERE ID IN (SELECT ID FROM A WHERE ID = m); END ROWS_UPDATED = UPDATE V.W SET NAME = INPUT.NAME WHERE ID = j; END"
              deleteSql="CREATE PROCEDURE BEGIN SELECT ID INTO #d FROM A WHERE TRANSLATE CRITERIA WITH (K = ID); INSERT INTO #d (ID) VALUES (5); INSERT INTO #d (ID) SELECT ID FROM C WHERE ID > 3; ROWS_UPDATED = INSERT INTO B (ID) SELECT #d.ID FROM #d; END">
            <columns name="K" nativeType="INTEGER"/><columns name="NAME" nativeType="VARCHAR"/>
          </relational:View>
          <relational:View name="W4" selectSql="SELECT c.X, a.NAME FROM C AS c LEFT OUTER JOIN A AS a ON c.ID = a.ID">
            <columns name="X" nativeType="VARCHAR"/><columns name="NAME" nativeType="VARCHAR"/>
          </relational:View>
        </xmi:XMI>
        """;

    private MMShell shell;

    @BeforeEach
    void setUp() throws Exception {
        table("a", "A(ID int, NAME varchar(9))", 1, "one", 2, "two", 3, "three", null, "none");
        table("a", "B(ID int, A_ID int)", 10, 1, 20, 2, 21, 2, 30, 9);
        table("a", "T(ID int, TS timestamp, D date, P decimal(6))", 1, Timestamp.valueOf("2020-01-01 07:00:00"), "2020-01-01", 5, 2, Timestamp.valueOf("2020-01-01 10:00:00"), "2020-01-02", 1);
        table("b", "C(ID int, X varchar(9))", 1, "uno", 1, "eins", 3, "tres", 4, "vier");
        table("a", "Z(ID int)");
        table("b", "Z(ID int)");
        shell = new MMShell(null, null, null, false, 0);
        String vdb = dir.resolve("vdbs/T").toString();
        type(shell, "open " + vdb, "add S1 driver=org.h2.Driver url=" + url("a") + " user=sa",
             "add S2 driver=org.h2.Driver url=" + url("b") + " user=sa", "import S1", "import S2");
        Files.writeString(dir.resolve("vdbs/T/V.xmi"), VIEWS);
        type(shell, "open " + vdb);
    }

    @AfterEach
    void tearDown() throws Exception {
        shell.close();
    }

    protected String url(String db) {
        return "jdbc:h2:" + dir.resolve(db).toAbsolutePath() + ";QUERY_STATISTICS=TRUE";
    }

    /** Makes the table and inserts the values, a row of them for each column count, as parameters. */
    private void table(String db, String table, Object... values) throws Exception {
        int columns = table.split(",").length;
        try (Connection conn = DriverManager.getConnection(url(db), "sa", "")) {
            conn.createStatement().execute("create table " + table);
            PreparedStatement insert = conn.prepareStatement("insert into " + table.substring(0, table.indexOf('(')) + " values (?" + ", ?".repeat(columns - 1) + ")");
            for (int i = 0; i < values.length; i++) {
                insert.setObject(i % columns + 1, values[i]);
                if (i % columns == columns - 1) {
                    insert.execute();
                }
            }
        }
    }

    /** @return what the shell printed for the lines, each run of blanks and dashes one blank */
    private String run(String... lines) throws Exception {
        return type(shell, lines).replaceAll("[\\s-]+", " ");
    }

    /** @return the statements the source ran, as it received them */
    private String statements(String db) throws Exception {
        StringBuilder text = new StringBuilder();
        try (Connection conn = DriverManager.getConnection(url(db), "sa", "")) {
            ResultSet rs = conn.createStatement().executeQuery("select SQL_STATEMENT from INFORMATION_SCHEMA.QUERY_STATISTICS");
            while (rs.next()) {
                text.append(rs.getString(1)).append('\n');
            }
        }
        return text.toString();
    }

    private static void assertHas(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), part + " in " + text);
        }
    }

    @Test
    void joinsArePushedToTheirSourceOrRunByEachStrategy() throws Exception {
        String text = run("select a.NAME, b.ID, c.X from A a, B b, C c where a.ID = b.A_ID and a.ID = c.ID order by c.X");
        assertHas(text, "NAME ID X one 10 eins one 10 uno 2 row(s)", "HASH JOIN", "FROM A AS a INNER JOIN B AS b ON a.ID = b.A_ID Access");
        assertHas(run("select a.NAME, c.X from A a left outer join C c on a.ID = c.ID order by a.NAME, c.X"),
                  "none null one eins one uno three tres two null 5 row(s)", "HASH JOIN");
        // the criteria beside the key equality holds in an outer join: a nested loop joins it
        assertHas(run("select a.NAME, c.X from A a left outer join C c on a.ID = c.ID and c.X > 'f' order by a.NAME, c.X"),
                  "none null one uno three tres two null 4 row(s)", "NESTED LOOP JOIN");
        assertHas(run("select a.NAME, c.X from A a left outer join C c on a.ID < c.ID order by a.NAME, c.X"),
                  "none null one tres one vier three vier two tres two vier 6 row(s)", "NESTED LOOP JOIN");
        assertHas(run("select a.NAME, c.X from A a full outer join C c on a.ID = c.ID order by a.NAME, c.X"),
                  "null vier none null one eins one uno three tres two null 6 row(s)", "NESTED LOOP JOIN");
        assertHas(run("select count(*) from A cross join C"), "16 1 row(s)");
        // the independent side's join values go into the dependent side's query; a null value joins no row
        assertHas(run("select a.NAME, c.X from A a left outer join C c on a.ID = c.ID order by a.NAME, c.X option makedep c"),
                  "none null one eins one uno three tres two null 5 row(s)", "MERGE JOIN", "Dependent Access");
        assertHas(statements("b"), "WHERE c.ID IN (?, ?, ?)");
    }

    @Test
    void sortGroupLimitDistinctUnionSubqueriesAndCriteriaTheSourceCannotEvaluateInTheEngine() throws Exception {
        String text = run("select c.X from A a, C c where a.ID = c.ID order by a.NAME desc, c.X desc",
                          "select c.X from A a, C c where a.ID = c.ID order by 0 - c.ID, c.X", "select X from C order by 0 - ID, X",
                          "select a.NAME, count(*) as n from A a, C c where a.ID = c.ID group by a.NAME order by n desc limit 1",
                          "select max(g.n) from (select a.NAME, count(*) as n from A a, C c where a.ID = c.ID group by a.NAME) as g",
                          "select distinct a.NAME from A a, C c where a.ID = c.ID order by a.NAME",
                          "select a.NAME from A a where a.ID = 1 union all select c.X from C c where c.ID > 3", "select ID from A where ID = 1 union select ID from C order by 1 desc",
                          "select count(*) from (select ID from A union select convert(ID || '.00', bigdecimal) from C) as u",
                          "select x.NAME from (select NAME from A where ID = 2) as x union all select x.X from (select X from C where ID > 3) as x",
                          "select NAME from A where ID in (select c.ID + 1 from C c) and exists (select c.X from C c where c.ID = 4) order by NAME",
                          "select NAME from A where left(NAME, 1) = 't' or ID < '2' order by NAME",
                          "select a.ID + (select count(*) from C) * 2 from A a where a.ID = 1", "select NAME from A where ID < (select max(c.ID + 0.5) from C c) - 1 order by NAME desc",
                          "select a.NAME, a.ID * 0.1 + (select count(*) from B b where b.A_ID = a.ID) from A a where a.ID > 1 order by a.ID || a.NAME desc",
                          "update A set NAME = NAME where ID * 0.5 > 1");
        assertHas(text, "sortCols: [a.NAME DESC, c.X DESC]", "X tres uno eins 3 row(s)", "X tres eins uno 3 row(s)", "X vier tres eins uno 4 row(s)", "NAME n one 2 1 row(s)", "expr 2 1 row(s)", "NAME one three 2 row(s)",
                  "NAME one vier 2 row(s)", "ID 4 3 1 3 row(s)", "expr 5 1 row(s)", "NAME two vier 2 row(s)", "NAME two 1 row(s)", "NAME one three two 3 row(s)", "Select criteria: left(A.NAME, 1) = 't' OR A.ID < 2 ",
                  "expr 9 1 row(s)", "NAME two three one 3 row(s)", "NAME expr three 0.3 two 2.2 2 row(s)", "1 row(s) affected");
    }

    @Test
    void decimalsEqualInValueAndNotInScaleJoinGroupAndAreOneValue() throws Exception {
        String union = "(select convert(a.ID || '.0', bigdecimal) as v from A a union all select convert(c.ID || '.00', bigdecimal) from C c) as x";
        assertHas(run("select a.NAME, c.X from A a, C c where convert(a.ID || '.0', bigdecimal) = convert(c.ID || '.00', bigdecimal) order by c.X"),
                  "NAME X one eins three tres one uno 3 row(s)", "HASH JOIN");
        assertHas(run("select count(*) from (select convert(a.ID || '.0', bigdecimal) from A a union select convert(c.ID || '.00', bigdecimal) from C c) as x",
                      "select count(distinct x.v) from " + union, "select count(*) as n from " + union + " group by x.v order by n"), "expr 5 1 row(s)", "expr 4 1 row(s)", "n 1 1 1 2 3 5 row(s)");
    }

    @Test
    void viewsArePlannedFromTheirDefinitionAndWrittenThroughTheirProcedures() throws Exception {
        String text = run("select v.NAME, b.ID from V.W2 v, B b where v.ID = b.A_ID and v.ID > 1 order by b.ID", "delete from V.W2 where ID = 2",
                          "select a.ID, v.NAME from C a, V.W4 v where v.X = a.X order by v.NAME",
                          "select NAME from A a where exists (select 1 from (select a.NAME from C as c, A as a where c.ID = a.ID) as x where x.NAME = a.NAME) order by NAME",
                          "update V.W2 set NAME = 'deux' where ID = 2", "select NAME, formatdouble(0.5, '0.0') from A where ID = 2");
        // the query's a and W4's a, joined by the engine, are two groups, as are a subquery's outer a and its FROM-clause subquery's a;
        // W2's ID, translated, is A's ID, not its alias w's; its procedure, and a select, take decimal constants as a double variable's value and a double argument
        assertHas(text, "NAME ID two 20 two 21 2 row(s)", "ID NAME 4 null 1 one 1 one 3 three 4 row(s)", "NAME one three 2 row(s)", "w.ID < 3",
                  "The view of DELETE FROM V.W2 WHERE V.W2.ID = 2 has no update procedure for it.", "1 row(s) affected", "NAME expr deux0.25 0.5 1 row(s)");
        // the user's criteria keep their OR and NOT; the sum is taken over #t's rows; each row of an insert's query runs the procedure
        // afresh and their counts are summed; TRANSLATE CRITERIA in a subquery that reads the DELETE's B deletes B's rows of A's row 3
        text = run("insert into V.W (ID, NAME) values (2, 'x')", "insert into V.W (ID, NAME) select ID + 1, X from C where ID = 1", "select ID from B where A_ID = 3 order by ID",
                   "update V.W set NAME = 'TWO' where ID = 2 or ID = 3", "update V.W set NAME = 'un' where not (ID > 1)",
                   "delete from V.W where NAME = 'one'", "delete from V.W where ID = 3", "select * from V.W order by ID", "select ID from B where A_ID > 2");
        assertHas(text, "9 row(s) affected", "18 row(s) affected", "ID 2 2 2 3 3 3 4 4 4 9 row(s)", "2 row(s) affected", "0 row(s) affected", "ID NAME null none 1 un 2 TWO 3 row(s)", "ID 30 1 row(s)");
        // W3's procedures run W's with W3's input, and W's picks W's ID, named short, and reads W3's variable j, whose DECLARE counts #u's rows by m and
        // which an INSERT sent to the source selects where its subquery reads m, if the IF's subquery finds a row of #e; #d, filled by a query whose WITH names W3's K, by an INSERT of a value and then one of C's rows, is read by an INSERT; the MAX of no rows, found by a subquery, is a null count
        assertHas(run("update V.W3 set NAME = 'uno' where K = 1", "delete from V.W3 where K > 0", "select NAME from A where ID = 1", "insert into V.W3 (K) values (9)", "select A_ID from B where ID = 40"),
                  "1 row(s) affected", "4 row(s) affected", "NAME uno 1 row(s)", "0 row(s) affected", "A_ID 1 1 row(s)");
        // the user's IN subquery is translated with the rest of the criteria, not dropped
        assertHas(run("update V.W set NAME = 'b' where ID < 9 and ID in (select A_ID from B where ID = 10)"), "1 row(s) affected");
    }

    @Test
    void namesAndStarsResolveOrTheResolverSaysWhy() throws Exception {
        String text = run("select a.NAME, b.ID + 1 as more from PUBLIC.A as a, S1.PUBLIC.B b where a.ID = b.A_ID and b.ID > '15' order by b.ID",
                          "select * from A, C where A.ID = C.ID and C.ID = 3", "select c.* from A a, C c where a.ID = c.ID and a.ID = 3",
                          "select NOPE from A", "select ID from A, B", "select ID from A where ID = curdate()",
                          "select NAME, ID from A group by NAME", "select ID from A union select ID, A_ID from B",
                          "select ID from T where D < {ts'2020-01-02 00:00:01'} order by ID", "select ID from Z");
        assertHas(text, "NAME more two 21 two 22 2 row(s)", "ID NAME ID X 3 three 3 tres 1 row(s)", "ID X 3 tres 1 row(s)",
                  "The element NOPE is not known.", "The element ID is ambiguous", "The types of A.ID = curdate() don't match",
                  "A.ID is neither grouped by nor in an aggregate function.", "Branch 2 of the set query projects another number of symbols",
                  // a timestamp that a date cannot hold is compared as a timestamp
                  "ID 1 2 2 row(s)", "The name Z names more than one group.");
    }

    @Test
    void theConnectorBindsValuesAsParametersAndMovesConstantsIntoTheDataTimeZone() throws Exception {
        assertHas(run("select a.NAME, b.ID from A a, B b where a.ID = b.A_ID and a.NAME = 'two' order by b.ID", "select {ts'2020-01-01 10:00:00.123456789'} from T where ID = 1",
                      "select s1.ID, b.ID from A s1, B b where s1.ID = b.A_ID and b.ID = 10"),
                  "NAME ID two 20 two 21 2 row(s)", "expr 2020 01 01 10:00:00.123456789 1 row(s)", "ID ID 1 10 1 row(s)");
        assertHas(statements("a"), "WHERE a.NAME = ? ORDER BY b.ID\n");
        String select = "select ID from T where TS = {ts'2020-01-01 10:00:00'}";
        // the source's values are 3 hours west of the server's: the server's 10:00 is its 07:00
        int west = TimeZone.getDefault().getOffset(1577869200000L) / 60000 - 180;
        String zone = String.format("GMT%+03d:%02d", west / 60, Math.abs(west % 60));
        assertHas(run(select, "set S1 timezone=" + zone, select), "ID 2 1 row(s)", "ID 1 1 row(s)");
        // where its place gives a value no type (an operand, a THEN or ELSE, a select item of a union) the source gets its type;
        // the engine groups by a CASE; a CASE takes the type of its THENs and ELSE together
        assertHas(run("select ID, (P + 2) / 2.0 from T order by ID", "select sum(case when ID > 1 then 1 else 0 end) from A",
                      "select case when ID > 2 then 'hi' else 'lo' end, count(*) from A group by case when ID > 2 then 'hi' else 'lo' end order by 1",
                      "insert into B (ID, A_ID) select 7, 1 union all select 8, 2", "select ID, case when ID > 1 then null else P / 2.0 end, case when ID > 1 then 1 else P / 2.0 end from T order by ID"),
                  "ID expr 1 3.500 2 1.500 2 row(s)", "expr 2 1 row(s)", "expr expr1 hi 1 lo 3 2 row(s)", "2 row(s) affected", "ID expr expr1 1 2.500 2.500 2 null 1 2 row(s)");
    }

    @Test
    void everyJoinIsBrokenIntoAnOrderThatHoldsAndAModelJoinsAsItsPropertiesSay() throws Exception {
        // the join of each branch of a union keeps its own type and criteria
        assertHas(run("select a.NAME, c.X from A a, C c where a.ID = c.ID union all select a.NAME, c.X from A a left outer join C c on a.ID = c.ID",
                      "select a.NAME from A a, C c where a.ID = c.ID union all select a.NAME from A a, B b, C c where a.ID = c.ID and b.A_ID = a.ID"),
                  "three tres one uno one eins three tres none null two null 8 row(s)", "NAME one one three one one 5 row(s)");
        // an order whose inner and outer edges clash leaves the orders with B's cross join open
        assertHas(run("select count(*) from A a inner join (C c left outer join (select ID from C) d on c.ID = d.ID) on a.ID = c.ID and a.ID = d.ID, B b"), "expr 20 1 row(s)");
        // joins without predicates in a model of key joins only and of dependent joins; a group by an expression of two groups keeps the latter from joining
        Path model = dir.resolve("vdbs/T/S1.xmi");
        String xmi = Files.readString(model);
        Files.writeString(model, xmi.replace("value=\"PHYSICAL\"/>", "value=\"PHYSICAL\"/><details key=\"keyJoinsOnly\" value=\"true\"/>"));
        assertHas(run("open " + dir.resolve("vdbs/T"), "select count(*) from A cross join B"), "expr 16 1 row(s)");
        Files.writeString(model, xmi.replace("value=\"PHYSICAL\"/>", "value=\"PHYSICAL\"/><details key=\"dependentJoin\" value=\"true\"/>"));
        assertHas(run("open " + dir.resolve("vdbs/T"), "select count(*) from A a, B b, C c", "select count(*) from A a, B b where a.ID = b.A_ID group by a.ID + b.ID"),
                  "expr 64 1 row(s)", "expr 1 1 1 3 row(s)", "HASH JOIN");
    }

    @Test
    void limitZeroReturnsNoRows() throws Exception {
        assertHas(run("select ID from A limit 0", "select NAME from A order by NAME limit 0, 0"), "ID 0 row(s)", "NAME 0 row(s)");
    }

    @Test
    void translateCriteriaMapsAViewColumnToItsExpressionAndACountToItself() throws Exception {
        Files.writeString(dir.resolve("vdbs/T/G.xmi"), VIEWS.substring(0, VIEWS.indexOf("<relational:View")) + """
              <relational:View name="K" selectSql="SELECT ID + 10 AS K, NAME FROM A"
                  updateSql="CREATE PROCEDURE BEGIN ROWS_UPDATED = UPDATE A SET NAME = INPUT.NAME WHERE TRANSLATE CRITERIA; END">
                <columns name="K" nativeType="INTEGER"/><columns name="NAME" nativeType="VARCHAR"/>
              </relational:View>
              <relational:View name="N" selectSql="SELECT NAME, COUNT(*) FROM A GROUP BY NAME"
                  updateSql="CREATE PROCEDURE BEGIN ROWS_UPDATED = UPDATE A SET ID = 5 WHERE TRANSLATE CRITERIA; END">
                <columns name="NAME" nativeType="VARCHAR"/><columns name="expr" nativeType="INTEGER"/>
              </relational:View>
            </xmi:XMI>
            """);
        type(shell, "open " + dir.resolve("vdbs/T"));
        // K stands for ID + 10, so K = 12 is ID = 2; N's unnamed COUNT(*) stays a count, and its NAME translates
        assertHas(run("update G.K set NAME = 'deux' where K = 12", "update G.N set NAME = 'x' where NAME = 'deux'", "select ID from A where NAME = 'deux'"),
                  "UPDATE A SET NAME = INPUT.NAME WHERE A.ID = 2;", "ID 5 1 row(s)");
    }
}

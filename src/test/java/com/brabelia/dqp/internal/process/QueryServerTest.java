/*
 * Runs queries through an MMShell against a VDB with two H2 sources, A and B, and a virtual model
 * V. setUp creates and fills the tables, then opens the VDB and adds and imports both sources
 * through shell commands. It then builds three views through the EMF model classes and saves them,
 * so each test starts from the same data. Each test feeds commands through type(), which returns
 * the shell's printed text, and asserts on fragments of it: result tables, row counts, update
 * counts and plan text. tearDown closes the shell.
 */
package com.brabelia.dqp.internal.process;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.dqp.tools.mmshell.MMShell;
import com.brabelia.dqp.tools.mmshell.ShellTestSupport;
import com.brabelia.dqp.tools.mmshell.VDBContext;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.RelationalFactory;
import com.brabelia.metamodels.relational.View;
import com.brabelia.modeler.internal.core.resource.EmfResource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The query server behind the shell: a VDB of two H2 sources (imported by the shell) and a view
 * over them (written through the model classes: no shell command makes a view).
 */
public class QueryServerTest extends ShellTestSupport {

    /**
     * One shell per test, created in setUp and closed in tearDown.
     */
    private MMShell shell;

    @BeforeEach
    void setUp() throws Exception {
        // Source A holds PARTS (1 bolt, 2 nut); source B holds STOCK (part 1 with 10, part 2 with
        // 20) and BIG, whose single row 7 serves as BIGSTOCK's materialized table.
        sql(url("a"), "create table PARTS(ID int primary key, NAME varchar(20))");
        insert("a", "PARTS", new Object[] {1, "bolt"}, new Object[] {2, "nut"});
        sql(url("b"), "create table STOCK(PART_ID int primary key, QTY int)", "create table BIG(QTY int)");
        insert("b", "STOCK", new Object[] {1, 10}, new Object[] {2, 20});
        insert("b", "BIG", new Object[] {7});
        shell = new MMShell(null, null, null, false, 0);
        // The commands run in order: open sets the VDB that the later commands act on, add
        // registers each source's connection, and import reads its tables, which the view SQL then
        // names as A.PUBLIC.PARTS and B.PUBLIC.STOCK.
        type(shell, "open " + dir.resolve("vdbs/Shop"), "add A driver=org.h2.Driver url=" + url("a") + " user=sa",
             "add B driver=org.h2.Driver url=" + url("b") + " user=sa", "import A", "import B");
        VDBContext vdb = shell.getVDBContext();
        // The virtual model V is created in the shell's open VDB, so queries can name its views as
        // V.PARTSTOCK and so on.
        EmfResource model = vdb.createResource("V", VDBContext.VIRTUAL);
        View view = RelationalFactory.eINSTANCE.createView();
        view.setName("PARTSTOCK");
        // Each entry is split on its space into a column name and a native type.
        String[] columns = {"ID INTEGER", "NAME VARCHAR", "QTY INTEGER"};
        for (int i = 0; i < columns.length; i++) {
            Column column = RelationalFactory.eINSTANCE.createColumn();
            column.setName(columns[i].split(" ")[0]);
            column.setNativeType(columns[i].split(" ")[1]);
            view.getColumns().add(column);
        }
        // PARTSTOCK joins the two sources on the part id. Its insert, update and delete procedures
        // write only B.PUBLIC.STOCK, and TRANSLATE CRITERIA carries the statement's WHERE onto
        // STOCK, so updating ID = 1 changes only part 1's row.
        view.setSelectSql("SELECT B.PUBLIC.STOCK.PART_ID AS ID, NAME, QTY FROM A.PUBLIC.PARTS, B.PUBLIC.STOCK WHERE A.PUBLIC.PARTS.ID = PART_ID");
        view.setUpdateSql("CREATE PROCEDURE BEGIN ROWS_UPDATED = UPDATE B.PUBLIC.STOCK SET QTY = INPUT.QTY WHERE TRANSLATE CRITERIA; END");
        view.setInsertSql("CREATE PROCEDURE BEGIN ROWS_UPDATED = INSERT INTO B.PUBLIC.STOCK (PART_ID, QTY) VALUES (INPUT.ID, INPUT.QTY); END");
        view.setDeleteSql("CREATE PROCEDURE BEGIN ROWS_UPDATED = DELETE FROM B.PUBLIC.STOCK WHERE TRANSLATE CRITERIA; END");
        model.getContents().add(view);
        // BIGSTOCK's query would return 20 from STOCK, but its materialized table B.PUBLIC.BIG
        // holds 7. Reading 7 therefore shows that the table was read, and option nocache makes the
        // query's 20 show instead.
        View materialized = RelationalFactory.eINSTANCE.createView();
        materialized.setName("BIGSTOCK");
        Column column = RelationalFactory.eINSTANCE.createColumn();
        column.setName("QTY");
        column.setNativeType("INTEGER");
        materialized.getColumns().add(column);
        materialized.setSelectSql("SELECT QTY FROM B.PUBLIC.STOCK WHERE QTY > 15");
        materialized.setMaterializedTable("B.PUBLIC.BIG");
        model.getContents().add(materialized);
        // MORESTOCK is a copy of BIGSTOCK and so inherits its QTY column, but it gets its own
        // name, has no materialized table and reads BIGSTOCK plus 1. Its update procedure touches
        // the PARTS rows whose ID is at least the given QTY.
        View over = (View) org.eclipse.emf.ecore.util.EcoreUtil.copy(materialized);
        over.setName("MORESTOCK");
        over.setSelectSql("SELECT QTY + 1 AS QTY FROM V.BIGSTOCK");
        over.setMaterializedTable(null);
        over.setUpdateSql("CREATE PROCEDURE BEGIN ROWS_UPDATED = UPDATE A.PUBLIC.PARTS SET NAME = NAME WHERE ID >= INPUT.QTY; END");
        model.getContents().add(over);
        vdb.saveResource(model);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Closes the shell that setUp created for this test.
        shell.close();
    }

    @Test
    void selectsFromEachSourceAJoinAcrossThemAndAViewOverThem() throws Exception {
        // The first query leaves its ? unbound, so the shell prints the missing-parameter message
        // instead of rows.
        String text = type(shell, "select NAME from A.PUBLIC.PARTS where ID = ?", "select QTY from B.PUBLIC.STOCK where PART_ID = 2",
                           "select p.NAME, s.QTY from A.PUBLIC.PARTS p, B.PUBLIC.STOCK s where p.ID = s.PART_ID order by s.QTY",
                           "select NAME, QTY from V.PARTSTOCK where QTY > 15", "select QTY from V.BIGSTOCK",
                           "select QTY + 1 as more, PART_ID as id from B.PUBLIC.STOCK order by more, id limit 1");
        assertTrue(text.contains("No value is given for the parameter 1."), text);
        assertTrue(text.contains("QTY\n---\n20\n1 row(s)"), text);
        // The join sorts by QTY, giving bolt 10 then nut 20; the view filtered by QTY > 15 keeps
        // only nut.
        assertTrue(text.contains("NAME  QTY\n----  ---\nbolt  10\nnut   20\n2 row(s)"), text);
        assertTrue(text.contains("NAME  QTY\n----  ---\nnut   20\n1 row(s)"), text);
        // a materialized view reads its table
        assertTrue(text.contains("QTY\n---\n7\n1 row(s)"), text);
        // the source sorts by the names it was given, the columns keep theirs
        assertTrue(text.contains("more  id\n----  --\n11    1\n1 row(s)"), text);
    }

    @Test
    void subqueriesThatNameTheOuterRowRunWithItsValues() throws Exception {
        // Each subquery names a column of an outer row, so it is evaluated with that row's values;
        // the printed plan shows a Dependent Project for the scalar subquery in the select list,
        // whose unnamed column is headed expr.
        String text = type(shell, "select p.NAME, (select s.QTY from B.PUBLIC.STOCK s where s.PART_ID = p.ID) from A.PUBLIC.PARTS p order by p.ID",
                           "select NAME from A.PUBLIC.PARTS p where exists (select 1 from B.PUBLIC.STOCK s where s.PART_ID = p.ID and s.QTY > 15)",
                           "select PART_ID from B.PUBLIC.STOCK s where not exists (select 1 from B.PUBLIC.BIG b where b.QTY < s.QTY - 5)",
                           "select p.ID from A.PUBLIC.PARTS p group by p.ID having p.ID in (select s.PART_ID from B.PUBLIC.STOCK s where s.QTY > 15 + p.ID)",
                           "select NAME from A.PUBLIC.PARTS p where p.ID in (select s.PART_ID from B.PUBLIC.STOCK s where exists (select 1 from B.PUBLIC.BIG b where b.QTY + s.QTY < 20 * p.ID)) order by NAME");
        assertTrue(text.contains("NAME  expr\n----  ----\nbolt  10\nnut   20\n2 row(s)"), text);
        assertTrue(text.contains("Dependent Project"), text);
        // EXISTS keeps only the part whose stock exceeds 15, which is nut with 20.
        assertTrue(text.contains("NAME\n----\nnut\n1 row(s)"), text);
        // NOT EXISTS with BIG holding 7: for part 1 (10), 7 < 5 is false, so the part stays; for
        // part 2 (20), 7 < 15 is true, so the part drops, leaving 1.
        assertTrue(text.contains("PART_ID\n-------\n1\n1 row(s)"), text);
        // HAVING: ID 1 needs stock above 16, found only for part 2, so 1 is not in {2}; ID 2 needs
        // stock above 17, again part 2, so 2 stays. In the nested query, 7 + QTY < 20 * p.ID gives
        // {1} for bolt and {1, 2} for nut, so both match.
        assertTrue(text.contains("ID\n--\n2\n1 row(s)"), text);
        // nested: the innermost names the middle row and the outer one
        assertTrue(text.contains("NAME\n----\nbolt\nnut\n2 row(s)"), text);
    }

    @Test
    void writesIntoASourceAndIntoAViewThroughItsUpdateProcedures() throws Exception {
        // The direct insert adds pin to PARTS first, so the view insert, which writes only STOCK
        // (3, 30), has a part to join. The update sets part 1 to 5, and the delete removes part
        // 2's stock row, so nut falls out of the join.
        String text = type(shell, "insert into A.PUBLIC.PARTS (ID, NAME) values (3, 'pin')",
                           "insert into V.PARTSTOCK (ID, NAME, QTY) values (3, 'pin', 30)",
                           "update V.PARTSTOCK set QTY = 5 where ID = 1", "delete from V.PARTSTOCK where ID = 2",
                           "select ID, NAME, QTY from V.PARTSTOCK order by ID");
        assertTrue(text.contains("ID  NAME  QTY\n--  ----  ---\n1   bolt  5\n3   pin   30\n2 row(s)"), text);
    }

    @Test
    void writesTheRowsOfAQueryIntoATable() throws Exception {
        // BIG starts with 7. The insert-select adds IDs 1 and 2, select into adds part 1's 10, and
        // loading from BIGSTOCK adds its query's 20, giving 1, 2, 7, 10, 20. The first statement
        // reports its 2 rows, with a plan that counts the Batched Update.
        String text = type(shell, "insert into B.PUBLIC.BIG (QTY) select ID from A.PUBLIC.PARTS",
                           "select QTY into B.PUBLIC.BIG from B.PUBLIC.STOCK where PART_ID = 1",
                           // loads the materialized table from the view's query
                           "select * into B.PUBLIC.BIG from V.BIGSTOCK", "select QTY from B.PUBLIC.BIG order by QTY");
        assertTrue(text.contains("2 row(s) affected\n\nExecution plan:\nGrouping\n    groupCols: []\n    outputCols: [COUNT(*)]\n    Batched Update"), text);
        assertTrue(text.contains("QTY\n---\n1\n2\n7\n10\n20\n5 row(s)"), text);
    }

    @Test
    void readsAViewWithOptionNoCacheAndALimitAfterAnOffset() throws Exception {
        // With nocache BIGSTOCK reads STOCK's 20 rather than BIG's 7, and MORESTOCK adds 1 to
        // that. The cross join yields QTY 10, 10, 20, 20, and limit 1, 2 skips one row and takes
        // two, giving 10 and 20.
        String text = type(shell, "select QTY from V.BIGSTOCK option nocache", "select QTY from V.MORESTOCK option nocache",
                           "select QTY from A.PUBLIC.PARTS, B.PUBLIC.STOCK order by QTY limit 1, 2");
        assertTrue(text.contains("QTY\n---\n20\n1 row(s)"), text);
        // the option goes down to the materialized view that a view reads
        assertTrue(text.contains("QTY\n---\n21\n1 row(s)"), text);
        assertTrue(text.contains("QTY\n---\n10\n20\n2 row(s)"), text);
    }

    @Test
    void aMultiSourceModelReadsEachOfItsSources() throws Exception {
        // B gains its own PARTS table with part 3 pin, so after set A multisource=B the model A
        // reads IDs 1 and 2 from A and ID 3 from B.
        sql(url("b"), "create table PARTS(ID int primary key, NAME varchar(20))");
        insert("b", "PARTS", new Object[] {3, "pin"});
        String text = type(shell, "set A multisource=B", "update A.PUBLIC.PARTS set NAME = NAME where ID > 1",
                           "select NAME from A.PUBLIC.PARTS where ID > 1", "select count(*) from A.PUBLIC.PARTS",
                           "select QTY from B.PUBLIC.STOCK s where s.PART_ID + 1 in (select ID from A.PUBLIC.PARTS)",
                           "select s.QTY, (select count(*) from A.PUBLIC.PARTS p where p.ID > s.PART_ID) from B.PUBLIC.STOCK s order by s.QTY",
                           "update V.MORESTOCK set QTY = 1");
        // the update count is that of both sources, through a view's update procedure too
        assertTrue(text.contains("2 row(s) affected"), text);
        // MORESTOCK's procedure receives QTY 1 and so updates every part with ID >= 1: 1 and 2 on
        // A and 3 on B.
        assertTrue(text.contains("3 row(s) affected"), text);
        // IDs above 1 are nut from A and pin from B; the plain update over them reports 2 rows.
        assertTrue(text.contains("NAME\n----\nnut\npin\n2 row(s)"), text);
        // the count is taken over both sources' rows, not pushed to each
        assertTrue(text.contains("expr\n----\n3\n1 row(s)"), text);
        // and so do the subqueries, in a criteria and in a column
        assertTrue(text.contains("QTY\n---\n10\n20\n2 row(s)"), text);
        // s.PART_ID + 1 must be in {1, 2, 3}, which holds for both parts, giving 10 and 20. For
        // the column subquery, part 1 counts IDs 2 and 3, and part 2 counts only 3.
        assertTrue(text.contains("QTY  expr\n---  ----\n10   2\n20   1\n2 row(s)"), text);
    }

    @Test
    void anXQueryBuildsElementsFromTheRowsOfItsSqlAndGivesItsSyntaxErrors() throws Exception {
        // doc() runs its SQL and exposes each result row as a row element with a child per column.
        // The whole XQuery result prints as a single row. The second query leaves a parenthesis
        // unclosed, so parsing fails at return, and the error gives line and column.
        String text = type(shell, "xquery <parts>{for $r in doc('select ID, NAME from A.PUBLIC.PARTS where ID > 0 order by ID')//row "
                           + "return <part id=\"{$r/ID}\">{$r/NAME/text()}</part>}</parts>", "xquery <a>{for $x in (1, 2 return $x}</a>");
        assertTrue(text.contains("<parts><part id=\"1\">bolt</part><part id=\"2\">nut</part></parts>\n1 row(s)"), text);
        assertTrue(text.contains("XQuery error at line 1, column 20: expected \")\", found \"return\""), text);
    }
}

/*
 * Checks the XML documents of a model copied into a shell folder against a small HR database in
 * H2. Each test types queries into the shell, or runs one through its JDBC connection, and looks
 * for expected XML fragments in the output. setUp builds and fills the tables, opens the folder,
 * adds and imports the HR source, copies XMLVM.xmi in and opens the folder again; tearDown closes
 * the shell. In the shared data, Sales (1) and Lab (2) are the departments. Ann, Zed and Cid have
 * no manager, Bob reports to Ann, and Dan reports to Bob.
 */
package com.brabelia.query.optimizer.xml;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.dqp.tools.mmshell.MMShell;
import com.brabelia.dqp.tools.mmshell.ShellTestSupport;

import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Queries of XML documents through the shell: the README's XMLVM.xmi (departments, employees with
 * a recursive mapping of their reports) and a document of all the employees, over an H2 source HR.
 */
public class XMLPlannerTest extends ShellTestSupport {

    /**
     * Created in setUp and closed in tearDown, so each test gets its own shell.
     */
    private MMShell shell;

    @BeforeEach
    void setUp() throws Exception {
        // The same url is given to the shell's add command below, so the HR source reads these
        // tables.
        sql(url("hr"), "create table DEPT(ID int primary key, NAME varchar(20))", "create table EMP(ID int primary key, NAME varchar(20), DEPT_ID int, MGR_ID int)",
            "create table BONUS(EMP_ID bigint, AMOUNT int)");
        // BONUS.EMP_ID is a bigint while EMP.ID is an int; Ann (1) gets 10 and Cid (4) gets 5.
        insert("hr", "BONUS", new Object[] {1, 10}, new Object[] {4, 5});
        insert("hr", "DEPT", new Object[] {1, "Sales"}, new Object[] {2, "Lab"});
        // Columns are ID, NAME, DEPT_ID, MGR_ID: Bob's manager is Ann (1) and Dan's is Bob (3),
        // which gives the two levels of reports under Ann in deptDoc.
        insert("hr", "EMP", new Object[] {1, "Ann", 1, null}, new Object[] {2, "Zed", 1, null}, new Object[] {3, "Bob", 1, 1},
               new Object[] {4, "Cid", 2, null}, new Object[] {5, "Dan", 1, 3});
        shell = new MMShell(null, null, null, false, 0);
        // Creates the folder's source HR with the H2 driver and user sa, then imports its tables,
        // so queries can name HR.PUBLIC.EMP.
        type(shell, "open " + dir.resolve("vdbs/X"), "add HR driver=org.h2.Driver url=" + url("hr") + " user=sa", "import HR");
        Files.copy(getClass().getResourceAsStream("XMLVM.xmi"), dir.resolve("vdbs/X/XMLVM.xmi"));
        // Opened again only after XMLVM.xmi is in the folder, so this open finds the document
        // model.
        type(shell, "open " + dir.resolve("vdbs/X"));
    }

    @AfterEach
    void tearDown() throws Exception {
        shell.close();
    }

    /**
     * Passes when each part occurs anywhere in text, in any order. One text holds the output of
     * several typed queries, so each part needs to match only one of them; on failure the message
     * is the whole text.
     */
    private void assertOutput(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), text);
        }
    }

    @Test
    void theDocumentWholeAndWithCriteriaOnAMappingClass() throws Exception {
        // In the third query the criteria keep only Cid (Ann is in dept 1), yet Sales stays with
        // no emp: criteria on Emps limit the employee rows, not the departments above them.
        assertOutput(type(shell, "select * from XMLVM.deptDoc", "select * from XMLVM.deptDoc where XMLVM.Depts.NAME = 'Lab'",
                          "select * from XMLVM.deptDoc where (XMLVM.Emps.NAME = 'Ann' or XMLVM.Emps.NAME = 'Cid') and XMLVM.Emps.DEPT_ID = 2"),
                     "<depts><dept><name>Sales</name><emp><name>Ann</name><reports><name>Bob</name><reports><name>Dan</name></reports></reports></emp>"
                     + "<emp><name>Zed</name></emp></dept><dept><name>Lab</name><emp><name>Cid</name></emp></dept></depts>",
                     "<depts><dept><name>Lab</name><emp><name>Cid</name></emp></dept></depts>",
                     "<depts><dept><name>Sales</name></dept><dept><name>Lab</name><emp><name>Cid</name></emp></dept></depts>");
    }

    @Test
    void aPreparedStatementsParameterLimitsAMappingClass() throws Exception {
        // The statement runs on the shell's JDBC connection; binding 'Lab' gives the same document
        // as the literal criteria in the test above, read from the first column of the first row.
        PreparedStatement query = shell.getDatabaseConnectionContext().getConnection().prepareStatement("select * from XMLVM.deptDoc where XMLVM.Depts.NAME = ?");
        query.setString(1, "Lab");
        ResultSet rows = query.executeQuery();
        rows.next();
        assertOutput(rows.getString(1), "<depts><dept><name>Lab</name><emp><name>Cid</name></emp></dept></depts>");
    }

    @Test
    void aCriteriaWithASubqueryAndAnOrderByOnAMappingClass() throws Exception {
        // Only Dan has MGR_ID 3 and he is in dept 1, so only Sales is kept, and DESC puts Zed
        // before Ann. In the second query Ann and Bob both manage someone, but only Ann is a
        // direct emp of a dept, so Sales keeps just Ann and Lab is dropped.
        assertOutput(type(shell, "select * from XMLVM.deptDoc where EXISTS (select 1 from HR.PUBLIC.EMP x where x.DEPT_ID = XMLVM.Depts.ID and x.MGR_ID = 3)"
                                 + " order by XMLVM.Emps.NAME DESC",
                          // a subquery naming the relate's target class in a relate's criteria
                          "select relate(depts.dept, depts.dept.emp, depts.dept.emp) from XMLVM.deptDoc where EXISTS (select 1 from HR.PUBLIC.EMP x where x.MGR_ID = XMLVM.Emps.ID)"),
                     "<depts><dept><name>Sales</name><emp><name>Zed</name></emp><emp><name>Ann</name><reports><name>Bob</name><reports><name>Dan</name></reports></reports></emp></dept></depts>",
                     "<depts><dept><name>Sales</name><emp><name>Ann</name></emp></dept></depts>");
    }

    @Test
    void relateKeepsTheSourceRowsRelatedToTheTargetRowsAndThoseTargetRows() throws Exception {
        // Five queries typed in one go; the comments below match each expected part to its query
        // in order. In the second, Lab stays with no emp because Cid has no reports and the
        // departments above the relate's source are not limited.
        String text = type(shell, "select relate(depts.dept, depts.dept.emp, depts.dept.emp) from XMLVM.deptDoc where XMLVM.Emps.NAME = 'Ann'",
                           "select relate(depts.dept.emp, depts.dept.emp.reports, depts.dept.emp.reports) from XMLVM.deptDoc",
                           "select relate(staff.member, staff.member.sub, staff.member.sub) from XMLVM.staffDoc",
                           "select relate(org.dept.emp, org.dept.emp.bonus, org.dept.emp.bonus) from XMLVM.bonusDoc",
                           "select relate(depts.dept, depts.dept.emp, depts.dept.emp) from XMLVM.deptDoc where Emps.NAME = 'Zed'");
        // a criteria on the target limits the target rows too
        assertOutput(text, "<depts><dept><name>Sales</name><emp><name>Ann</name></emp></dept></depts>",
                     // recursive: the employees that have reports, and their direct reports only
                     "<depts><dept><name>Sales</name><emp><name>Ann</name><reports><name>Bob</name></reports></emp></dept><dept><name>Lab</name></dept></depts>",
                     "<staff><member><name>Ann</name><sub><name>Bob</name></sub></member><member><name>Bob</name><sub><name>Dan</name></sub></member></staff>",
                     // the mapping criteria name an enclosing row (Lab's): Cid's bonus is not related, nor Cid; they join a bigint to an int
                     "<org><dept><name>Sales</name><emp><name>Ann</name><bonus>10</bonus></emp></dept><dept><name>Lab</name></dept></org>",
                     // the target class named by its short name
                     "<depts><dept><name>Sales</name><emp><name>Zed</name></emp></dept></depts>");
        // Al (6) joins Sales under Ann, so Ann now has two direct reports, Al and Bob, for the
        // ORDER BY below.
        insert("hr", "EMP", new Object[] {6, "Al", 1, 1});
        // The expected workers, Bob, Dan and Al, are exactly the employees whose MGR_ID is set.
        text = type(shell, "select relate(org.dept, org.dept.worker, org.dept.worker) from XMLVM.twoDoc",
                    "select relate(org.dept, org.dept.worker, org.dept.worker.name) from XMLVM.twoDoc where XMLVM.Emps.NAME = 'Dan'",
                    "select relate(depts.dept.emp, depts.dept.emp.reports, depts.dept.emp.reports) from XMLVM.deptDoc order by XMLVM.Emps.NAME");
        // the criteria of the mapping element (or of the element of its class above it), not of the first element of its class (boss);
        // the recursive target rows in the ORDER BY's order
        assertOutput(text, "<org><dept><worker><name>Bob</name></worker><worker><name>Dan</name></worker><worker><name>Al</name></worker></dept></org>",
                     "<org><dept><worker><name>Dan</name></worker></dept></org>",
                     "<depts><dept><name>Sales</name><emp><name>Ann</name><reports><name>Al</name></reports><reports><name>Bob</name></reports></emp></dept><dept><name>Lab</name></dept></depts>");
    }

    @Test
    void aRelateOfNoMappingClassAndACriteriaOnNoMappingClassAreRefused() throws Exception {
        // Both refusals come back as messages in the typed output, where they are matched like any
        // other result.
        assertOutput(type(shell, "select relate(depts.dept, depts.dept.emp, depts.dept.nope) from XMLVM.deptDoc", "select * from XMLVM.deptDoc where XMLVM.Nope.x = 1"),
                     "The document has no mapping class for depts.dept.nope.", "The criteria XMLVM.Nope.x = 1 name no mapping class of the document.");
    }

    @Test
    void aDocumentOverAMultiSourceModelReadsEachSourceAndAnXQueryReadsTheDocument() throws Exception {
        // A second H2 database W with the same two tables, holding only the department Ops (3).
        sql(url("w"), "create table DEPT(ID int primary key, NAME varchar(20))", "create table EMP(ID int primary key, NAME varchar(20), DEPT_ID int, MGR_ID int)");
        insert("w", "DEPT", new Object[] {3, "Ops"});
        // After set HR multisource=W the document reads its rows from both sources, so ID > 1
        // keeps Lab from HR and Ops from W, and Ops has no employees. The xquery takes the
        // document of a select (its quotes doubled inside the literal) and keeps the emp names,
        // here only Cid.
        assertOutput(type(shell, "add W driver=org.h2.Driver url=" + url("w") + " user=sa", "set HR multisource=W",
                          "select * from XMLVM.deptDoc where XMLVM.Depts.ID > 1",
                          "xquery <names>{doc('select * from XMLVM.deptDoc where XMLVM.Depts.NAME = ''Lab''')//emp/name}</names>"),
                     "<depts><dept><name>Lab</name><emp><name>Cid</name></emp></dept><dept><name>Ops</name></dept></depts>", "<names><name>Cid</name></names>");
    }
}

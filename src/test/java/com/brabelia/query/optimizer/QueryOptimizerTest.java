package com.brabelia.query.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.brabelia.api.exception.query.QueryPlannerException;
import com.brabelia.query.dependent.SelectNode;
import com.brabelia.query.processor.RelationalPlan;

/**
 * Parsed SQL resolved, rewritten, optimized into processing nodes and processed against sources
 * whose rows the tests make: the rows that come back and the commands that the sources run.
 */
public class QueryOptimizerTest {

    private TestVDB vdb = new TestVDB();

    @AfterEach
    public void tearDown() throws Exception {
        vdb.close();
    }

    private void addSources(String[] src1Capabilities, String[] src2Capabilities) throws Exception {
        vdb.addModel("src1", src1Capabilities); //$NON-NLS-1$
        vdb.addTable("src1", "a", new String[] {"id integer", "name string"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        vdb.addTable("src1", "b", new String[] {"id integer", "a_id integer"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        vdb.addModel("src2", src2Capabilities); //$NON-NLS-1$
        vdb.addTable("src2", "c", new String[] {"id integer", "x string"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        vdb.insert("src1.a", new Object[][] {{1, "one"}, {2, "two"}, {3, "three"}}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        vdb.insert("src1.b", new Object[][] {{10, 1}, {20, 2}, {21, 2}, {30, 9}}); //$NON-NLS-1$
        vdb.insert("src2.c", new Object[][] {{10, "ten"}, {20, "twenty"}, {21, "twenty-one"}}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    private static List rows(Object[][] rows) {
        List result = new ArrayList();
        for (int i = 0; i < rows.length; i++) {
            result.add(Arrays.asList(rows[i]));
        }
        return result;
    }

    private static final String JOIN = "SELECT a.name, b.id FROM src1.a AS a JOIN src1.b AS b ON a.id = b.a_id WHERE b.id > 10 ORDER BY b.id"; //$NON-NLS-1$

    @Test
    public void joinOfOneSourceIsPushedToIt() throws Exception {
        addSources(TestVDB.ALL_CAPABILITIES, TestVDB.ALL_CAPABILITIES);
        assertEquals(rows(new Object[][] {{"two", 20}, {"two", 21}}), vdb.run(JOIN)); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(Arrays.asList(new Object[] {
            "SELECT a.name, b.id FROM src1.a AS a INNER JOIN src1.b AS b ON a.id = b.a_id WHERE b.id > 10 ORDER BY b.id"}), vdb.commands); //$NON-NLS-1$
    }

    @Test
    public void joinIsSplitWhenTheSourceCannotJoin() throws Exception {
        addSources(TestVDB.without(TestVDB.ALL_CAPABILITIES, "QUERY.FROM.JOIN"), TestVDB.ALL_CAPABILITIES); //$NON-NLS-1$
        assertEquals(rows(new Object[][] {{"two", 20}, {"two", 21}}), vdb.run(JOIN)); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(2, vdb.commands.size(), vdb.commands.toString());
        assertTrue(vdb.commands.contains("SELECT b.id, b.a_id FROM src1.b AS b WHERE b.id > 10"), vdb.commands.toString()); //$NON-NLS-1$
        assertTrue(vdb.plan.toString().indexOf("joinStrategy=HASH JOIN") > 0, vdb.plan.toString()); //$NON-NLS-1$
    }

    @Test
    public void threeWayJoinAcrossSources() throws Exception {
        addSources(TestVDB.ALL_CAPABILITIES, TestVDB.ALL_CAPABILITIES);
        List rows = vdb.run("SELECT a.name, c.x FROM src1.a AS a, src1.b AS b, src2.c AS c WHERE a.id = b.a_id AND b.id = c.id ORDER BY c.x"); //$NON-NLS-1$
        assertEquals(rows(new Object[][] {{"one", "ten"}, {"two", "twenty"}, {"two", "twenty-one"}}), rows); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        assertEquals(2, vdb.commands.size(), vdb.commands.toString());
        assertTrue(vdb.commands.toString().indexOf("src1.a AS a INNER JOIN src1.b AS b ON a.id = b.a_id") > 0, vdb.commands.toString()); //$NON-NLS-1$
        // sorted in the engine by columns that are not selected
        rows = vdb.run("SELECT c.x FROM src1.a AS a, src1.b AS b, src2.c AS c WHERE a.id = b.a_id AND b.id = c.id ORDER BY a.name DESC, c.id"); //$NON-NLS-1$
        assertEquals(rows(new Object[][] {{"twenty"}, {"twenty-one"}, {"ten"}}), rows); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        rows = vdb.run("SELECT c.x FROM src1.a AS a, src1.b AS b, src2.c AS c WHERE a.id = b.a_id AND b.id = c.id ORDER BY 0 - c.id"); //$NON-NLS-1$
        assertEquals(rows(new Object[][] {{"twenty-one"}, {"twenty"}, {"ten"}}), rows); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Test
    public void makeDepFeedsTheJoinValuesToTheDependentSide() throws Exception {
        addSources(TestVDB.ALL_CAPABILITIES, TestVDB.ALL_CAPABILITIES);
        List rows = vdb.run("SELECT b.a_id, c.x FROM src1.b AS b, src2.c AS c WHERE b.id = c.id AND b.a_id = 2 ORDER BY c.x OPTION MAKEDEP c"); //$NON-NLS-1$
        assertEquals(rows(new Object[][] {{2, "twenty"}, {2, "twenty-one"}}), rows); //$NON-NLS-1$ //$NON-NLS-2$
        String dependent = (String) vdb.commands.get(1);
        assertEquals("SELECT c.x, c.id FROM src2.c AS c WHERE c.id IN (20, 21)", dependent); //$NON-NLS-1$
    }

    @Test
    public void criteriaTheSourceCannotEvaluateStaysInTheEngine() throws Exception {
        addSources(TestVDB.without(TestVDB.ALL_CAPABILITIES, "QUERY.WHERE.LIKE"), TestVDB.ALL_CAPABILITIES); //$NON-NLS-1$
        assertEquals(rows(new Object[][] {{2}, {3}}), vdb.run("SELECT a.id FROM src1.a AS a WHERE a.name LIKE 't%' AND a.id > 1")); //$NON-NLS-1$
        assertEquals(Arrays.asList(new Object[] {"SELECT a.id, a.name FROM src1.a AS a"}), vdb.commands); //$NON-NLS-1$
        assertTrue(((RelationalPlan) vdb.plan).getRootNode().getChildren()[0] instanceof SelectNode, vdb.plan.toString());
    }

    @Test
    public void unionAllOfTwoSources() throws Exception {
        addSources(TestVDB.ALL_CAPABILITIES, TestVDB.ALL_CAPABILITIES);
        List rows = vdb.run("SELECT a.name FROM src1.a AS a WHERE a.id = 1 UNION ALL SELECT c.x FROM src2.c AS c WHERE c.id < 21"); //$NON-NLS-1$
        assertEquals(rows(new Object[][] {{"one"}, {"ten"}, {"twenty"}}), rows); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Test
    public void orderGroupDistinctAndLimitInTheEngine() throws Exception {
        String[] caps = TestVDB.without(TestVDB.without(TestVDB.without(TestVDB.ALL_CAPABILITIES, "QUERY.ORDERBY"), "QUERY.AGGREGATES"), "QUERY.SELECT.DISTINCT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        addSources(caps, caps);
        assertEquals(rows(new Object[][] {{2, 2}, {1, 1}}),
                     vdb.run("SELECT b.a_id, COUNT(*) AS n FROM src1.b AS b WHERE b.a_id < 5 GROUP BY b.a_id ORDER BY n DESC LIMIT 2")); //$NON-NLS-1$
        assertEquals("SELECT b.a_id FROM src1.b AS b WHERE b.a_id < 5", vdb.commands.get(0)); //$NON-NLS-1$
        assertEquals(rows(new Object[][] {{2}, {1}}), vdb.run("SELECT DISTINCT b.a_id FROM src1.b AS b WHERE b.a_id < 5 ORDER BY b.a_id DESC")); //$NON-NLS-1$
    }

    @Test
    public void viewIsPlannedFromItsDefinition() throws Exception {
        addSources(TestVDB.ALL_CAPABILITIES, TestVDB.ALL_CAPABILITIES);
        vdb.addView("vm", "v1", new String[] {"id integer", "name string"}, "SELECT a.id, a.name FROM src1.a AS a WHERE a.id < 3"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        List rows = vdb.run("SELECT v1.name, b.id FROM vm.v1 AS v1, src1.b AS b WHERE v1.id = b.a_id AND v1.id > 1 ORDER BY b.id"); //$NON-NLS-1$
        assertEquals(rows(new Object[][] {{"two", 20}, {"two", 21}}), rows); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(vdb.commands.contains("SELECT a.id, a.name FROM src1.a AS a WHERE a.id < 3"), vdb.commands.toString()); //$NON-NLS-1$
    }

    @Test
    public void updateOfAViewWithoutUpdateProcedureIsRefused() throws Exception {
        addSources(TestVDB.ALL_CAPABILITIES, TestVDB.ALL_CAPABILITIES);
        vdb.addView("vm", "v1", new String[] {"id integer", "name string"}, "SELECT a.id, a.name FROM src1.a AS a"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        QueryPlannerException e = assertThrows(QueryPlannerException.class, () -> vdb.run("DELETE FROM vm.v1 WHERE id = 2")); //$NON-NLS-1$
        assertEquals("The view of DELETE FROM vm.v1 WHERE vm.v1.id = 2 has no update procedure for it.", e.getMessage()); //$NON-NLS-1$
        assertTrue(vdb.commands.isEmpty());
    }
}

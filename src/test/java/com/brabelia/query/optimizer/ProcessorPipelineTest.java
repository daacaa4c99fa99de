package com.brabelia.query.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brabelia.metamodels.relational.View;

/**
 * Joins across two sources run by each join strategy, and an insert, an update and a delete on a
 * view run through its update procedures: parsed, resolved, rewritten, optimized and processed.
 * src1.a = (1, one), (2, two), (3, three), (null, none); src2.c = (1, uno), (1, eins), (3, tres), (4, vier).
 */
public class ProcessorPipelineTest {

    private TestVDB vdb = new TestVDB();

    @BeforeEach
    public void setUp() throws Exception {
        vdb.addModel("src1", TestVDB.ALL_CAPABILITIES); //$NON-NLS-1$
        vdb.addTable("src1", "a", new String[] {"id integer", "name string"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        vdb.addModel("src2", TestVDB.ALL_CAPABILITIES); //$NON-NLS-1$
        vdb.addTable("src2", "c", new String[] {"id integer", "x string"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        vdb.insert("src1.a", new Object[][] {{1, "one"}, {2, "two"}, {3, "three"}, {null, "none"}}); //$NON-NLS-1$
        vdb.insert("src2.c", new Object[][] {{1, "uno"}, {1, "eins"}, {3, "tres"}, {4, "vier"}}); //$NON-NLS-1$
    }

    @AfterEach
    public void tearDown() throws Exception {
        vdb.close();
    }

    private List sorted(String sql) throws Exception {
        List rows = new ArrayList();
        for (Iterator i = vdb.run(sql).iterator(); i.hasNext();) {
            rows.add(String.valueOf(i.next()));
        }
        Collections.sort(rows);
        return rows;
    }

    private void assertRows(String expected, String strategy, String sql) throws Exception {
        assertEquals(expected, sorted(sql).toString(), sql);
        assertTrue(vdb.plan.getDescriptionProperties().toString().indexOf(strategy) > 0, vdb.plan.getDescriptionProperties().toString());
    }

    private static final String FROM = " FROM src1.a AS a "; //$NON-NLS-1$

    @Test
    public void joinsAcrossSourcesByEachStrategy() throws Exception {
        String select = "SELECT a.name, c.x" + FROM; //$NON-NLS-1$
        assertRows("[[one, eins], [one, uno], [three, tres]]", "HASH JOIN", select + "JOIN src2.c AS c ON a.id = c.id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertRows("[[none, null], [one, eins], [one, uno], [three, tres], [two, null]]", "HASH JOIN", //$NON-NLS-1$ //$NON-NLS-2$
                   select + "LEFT OUTER JOIN src2.c AS c ON a.id = c.id"); //$NON-NLS-1$
        assertRows("[[one, tres], [one, vier], [three, vier], [two, tres], [two, vier]]", "NESTED LOOP JOIN", //$NON-NLS-1$ //$NON-NLS-2$
                   select + "JOIN src2.c AS c ON a.id < c.id"); //$NON-NLS-1$
        assertRows("[[none, null], [one, tres], [one, vier], [three, vier], [two, tres], [two, vier]]", "NESTED LOOP JOIN", //$NON-NLS-1$ //$NON-NLS-2$
                   select + "LEFT OUTER JOIN src2.c AS c ON a.id < c.id"); //$NON-NLS-1$
        assertEquals(16, vdb.run(select + "CROSS JOIN src2.c AS c").size()); //$NON-NLS-1$
        assertRows("[[one, eins], [one, uno], [three, tres]]", "MERGE JOIN", select + ", src2.c AS c WHERE a.id = c.id OPTION MAKEDEP c"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    private View addView() {
        View view = vdb.addView("vm", "v", new String[] {"id integer", "name string"}, "SELECT src1.a.id, src1.a.name FROM src1.a"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        view.setInsertSql("CREATE PROCEDURE BEGIN DECLARE integer n = 0; " //$NON-NLS-1$
            + "IF (CHANGING.name = TRUE) BEGIN n = INSERT INTO src1.a (id, name) VALUES (INPUT.id, INPUT.name); END " //$NON-NLS-1$
            + "ROWS_UPDATED = n; END"); //$NON-NLS-1$
        view.setUpdateSql("CREATE PROCEDURE BEGIN ROWS_UPDATED = UPDATE src1.a SET name = INPUT.name WHERE TRANSLATE CRITERIA; END"); //$NON-NLS-1$
        view.setDeleteSql("CREATE PROCEDURE BEGIN ROWS_UPDATED = DELETE FROM src1.a WHERE TRANSLATE CRITERIA; END"); //$NON-NLS-1$
        return view;
    }

    @Test
    public void insertUpdateAndDeleteOnAViewRunItsProcedures() throws Exception {
        addView();
        assertEquals("[[1]]", vdb.run("INSERT INTO vm.v (id, name) VALUES (5, 'five')").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("[[1]]", vdb.run("UPDATE vm.v SET name = 'TWO' WHERE id = 2").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("[[1]]", vdb.run("DELETE FROM vm.v WHERE id = 1").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("[[2, TWO], [3, three], [5, five], [null, none]]", sorted("SELECT id, name FROM vm.v").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        for (Iterator i = vdb.commands.iterator(); i.hasNext();) {
            String command = (String)i.next();
            assertTrue(command.indexOf("INPUT") < 0, command); //$NON-NLS-1$
        }
    }

    @Test
    public void criteriaOnTheViewsElementsByShortOrFullName() throws Exception {
        View view = addView();
        view.setUpdateSql("CREATE PROCEDURE BEGIN ROWS_UPDATED = UPDATE src1.a SET name = INPUT.name WHERE TRANSLATE CRITERIA ON (id); END"); //$NON-NLS-1$
        view.setDeleteSql("CREATE PROCEDURE BEGIN IF (HAS CRITERIA ON (vm.v.id)) BEGIN " //$NON-NLS-1$
            + "ROWS_UPDATED = DELETE FROM src1.a WHERE TRANSLATE CRITERIA ON (vm.v.id); END END"); //$NON-NLS-1$
        assertEquals("[[1]]", vdb.run("UPDATE vm.v SET name = 'TWO' WHERE id = 2").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("[[0]]", vdb.run("DELETE FROM vm.v WHERE name = 'one'").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("[[1]]", vdb.run("DELETE FROM vm.v WHERE id = 1").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("[[2, TWO], [3, three], [null, none]]", sorted("SELECT id, name FROM vm.v").toString()); //$NON-NLS-1$ //$NON-NLS-2$
    }
}

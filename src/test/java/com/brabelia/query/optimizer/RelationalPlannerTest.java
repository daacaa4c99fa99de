package com.brabelia.query.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.brabelia.query.analysis.AnalysisRecord;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.optimizer.plan.join.JoinStrategy;
import com.brabelia.query.optimizer.relational.RelationalPlanner;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.plannodes.NodeConstants.Info;
import com.brabelia.query.plannodes.NodeTypes.TypeId;
import com.brabelia.query.plannodes.PlanNode;
import com.brabelia.query.plannodes.PlanTreeUtil;
import com.brabelia.query.resolver.QueryResolver;
import com.brabelia.query.rewriter.QueryRewriter;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.util.CommandContext;

/**
 * The relational planner: parsed SQL resolved and rewritten, then planned against the
 * capabilities of its sources.
 */
public class RelationalPlannerTest {

    private TestVDB vdb = new TestVDB();

    private void addSources(String[] src1Capabilities) {
        vdb.addModel("src1", src1Capabilities); //$NON-NLS-1$
        vdb.addTable("src1", "a", new String[] {"id integer", "name string"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        vdb.addTable("src1", "b", new String[] {"id integer", "a_id integer"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        vdb.addModel("src2", TestVDB.ALL_CAPABILITIES); //$NON-NLS-1$
        vdb.addTable("src2", "c", new String[] {"id integer", "x string"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    private PlanNode plan(String sql) throws Exception {
        QueryMetadataInterface metadata = vdb.getMetadata();
        Command command = new QueryParser().parseCommand(sql);
        QueryResolver.resolveCommand(command, metadata);
        CommandContext context = new CommandContext();
        QueryRewriter.rewrite(command, null, metadata, context);
        return RelationalPlanner.generatePlan(command, metadata, vdb.getCapabilitiesFinder(), AnalysisRecord.createNonRecordingRecord(), context);
    }

    private static List nodes(PlanNode plan, int type) {
        return PlanTreeUtil.findAllOfTypeWithin(plan, type, TypeId.ACCESS);
    }

    private static String accessQuery(PlanNode access, PlanNode plan) {
        return RelationalPlanner.buildAccessQuery(access, RelationalPlanner.collectNeededElements(plan)).toString();
    }

    @Test
    public void joinIsPushedToASourceThatSupportsJoins() throws Exception {
        addSources(TestVDB.ALL_CAPABILITIES);
        PlanNode plan = plan("SELECT a.name, b.id FROM src1.a AS a JOIN src1.b AS b ON a.id = b.a_id WHERE b.id > 1"); //$NON-NLS-1$

        List access = nodes(plan, TypeId.ACCESS);
        assertEquals(1, access.size(), plan.toString());
        assertEquals(0, nodes(plan, TypeId.JOIN).size());
        assertEquals("SELECT a.name, b.id FROM src1.a AS a INNER JOIN src1.b AS b ON a.id = b.a_id WHERE b.id > 1", //$NON-NLS-1$
                     accessQuery((PlanNode) access.get(0), plan));
    }

    @Test
    public void joinIsSplitWhenTheSourceCannotJoin() throws Exception {
        addSources(TestVDB.without(TestVDB.ALL_CAPABILITIES, "QUERY.FROM.JOIN")); //$NON-NLS-1$
        PlanNode plan = plan("SELECT a.name, b.id FROM src1.a AS a JOIN src1.b AS b ON a.id = b.a_id WHERE b.id > 1"); //$NON-NLS-1$

        List joins = nodes(plan, TypeId.JOIN);
        assertEquals(1, joins.size(), plan.toString());
        PlanNode join = (PlanNode) joins.get(0);
        assertEquals(JoinStrategy.HASH, join.getProperty(Info.JOIN_STRATEGY));
        assertEquals(TypeId.ACCESS, join.getFirstChild().getType());
        assertEquals(TypeId.ACCESS, join.getLastChild().getType());
        // the criteria of one group goes with that group's query
        assertEquals("SELECT b.id, b.a_id FROM src1.b AS b WHERE b.id > 1", accessQuery(join.getLastChild(), plan)); //$NON-NLS-1$
    }

    @Test
    public void threeWayJoinIsBrokenIntoBinaryJoins() throws Exception {
        addSources(TestVDB.ALL_CAPABILITIES);
        PlanNode plan = plan("SELECT a.name, c.x FROM src1.a AS a, src1.b AS b, src2.c AS c WHERE a.id = b.a_id AND b.id = c.id"); //$NON-NLS-1$

        List joins = nodes(plan, TypeId.JOIN);
        assertEquals(1, joins.size(), plan.toString());
        PlanNode join = (PlanNode) joins.get(0);
        assertEquals(2, join.getChildCount());
        assertNull(join.getProperty(Info.FROM_CLAUSE));
        PlanNode ab = join.getFirstChild().getGroups().size() == 2 ? join.getFirstChild() : join.getLastChild();
        assertEquals(TypeId.ACCESS, ab.getType());
        assertTrue(accessQuery(ab, plan).indexOf("src1.a AS a INNER JOIN src1.b AS b ON a.id = b.a_id") > 0, accessQuery(ab, plan)); //$NON-NLS-1$
        assertEquals(JoinStrategy.HASH, join.getProperty(Info.JOIN_STRATEGY));
    }

    @Test
    public void makeDepMakesTheNamedSideDependent() throws Exception {
        addSources(TestVDB.ALL_CAPABILITIES);
        PlanNode plan = plan("SELECT a.name, c.x FROM src2.c AS c, src1.a AS a WHERE a.id = c.id OPTION MAKEDEP c"); //$NON-NLS-1$

        PlanNode join = (PlanNode) nodes(plan, TypeId.JOIN).get(0);
        assertEquals(JoinStrategy.MERGE, join.getProperty(Info.JOIN_STRATEGY));
        assertTrue(join.getLastChild().hasBooleanProperty(Info.MAKE_DEP), plan.toString());
        assertTrue(join.getLastChild().getGroups().toString().indexOf("c") > 0); //$NON-NLS-1$
    }
}

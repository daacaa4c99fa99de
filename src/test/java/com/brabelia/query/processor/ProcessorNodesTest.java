package com.brabelia.query.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brabelia.common.buffer.BufferManagerImpl;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.core.id.IDGenerator;
import com.brabelia.core.id.IntegerIDFactory;
import com.brabelia.query.dependent.DependentAccessNode;
import com.brabelia.query.dependent.DependentFeederNode;
import com.brabelia.query.dependent.DuplicateRemovalNode;
import com.brabelia.query.dependent.LimitNode;
import com.brabelia.query.dependent.ProcessingNode;
import com.brabelia.query.dependent.ResultCache;
import com.brabelia.query.dependent.SelectNode;
import com.brabelia.query.eval.ExpressionEvaluator;
import com.brabelia.query.join.AbstractJoinNode;
import com.brabelia.query.join.AccessNode;
import com.brabelia.query.join.HashJoinNode;
import com.brabelia.query.join.JoinNode;
import com.brabelia.query.join.MergeJoinNode;
import com.brabelia.query.join.NestedLoopJoinNode;
import com.brabelia.query.optimizer.plan.join.JoinStrategy;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.processor.proc.ProcedurePlan;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.ExistsCriteria;
import com.brabelia.query.sql.lang.SubquerySetCriteria;
import com.brabelia.query.sql.lang.JoinType;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.proc.AssignmentStatement;
import com.brabelia.query.sql.proc.Block;
import com.brabelia.query.sql.proc.CommandStatement;
import com.brabelia.query.sql.proc.CreateUpdateProcedureCommand;
import com.brabelia.query.sql.proc.IfStatement;
import com.brabelia.query.sql.proc.LoopStatement;
import com.brabelia.query.sql.proc.WhileStatement;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.util.CommandContext;

/**
 * The processing nodes run by the query processor over tables held in memory:
 * g1(e1, e2) = (1, a), (2, b), (3, c), (null, n); g2(e1, e3) = (1, x), (1, y), (3, z), (4, w).
 */
class ProcessorNodesTest {

    private MemoryDataManager data;
    private int ids;

    @BeforeEach
    void setUp() {
        data = new MemoryDataManager();
        data.addTable("g1", new String[] {"e1", "e2"}, new Object[][] {{1, "a"}, {2, "b"}, {3, "c"}, {null, "n"}});
        data.addTable("g2", new String[] {"e1", "e3"}, new Object[][] {{1, "x"}, {1, "y"}, {3, "z"}, {4, "w"}});
        data.addTable("g3", new String[] {"e1", "e3"}, new Object[][] {{1, "x"}, {1, "y"}});
    }

    private static Command parse(String sql) throws Exception {
        return new QueryParser().parseCommand(sql);
    }

    private static ElementSymbol e(String name) {
        return new ElementSymbol(name);
    }

    private AccessNode access(String sql) throws Exception {
        AccessNode access = new AccessNode(++ids);
        Command command = parse(sql);
        access.setCommand(command);
        access.setModelName("pm1");
        access.setElements(command.getProjectedSymbols());
        return access;
    }

    private List run(ProcessorPlan plan) throws Exception {
        BufferManagerImpl buffers = new BufferManagerImpl();
        QueryProcessor processor = new QueryProcessor(plan, new CommandContext("p1", "c1"), buffers, data);
        processor.process();
        TupleSource results = buffers.getTupleSource(processor.getResultsID());
        results.openSource();
        List rows = new ArrayList();
        for (List row = results.nextTuple(); row != null; row = results.nextTuple()) {
            rows.add(row);
        }
        return rows;
    }

    private List run(ProcessingNode root) throws Exception {
        return run(new RelationalPlan(root));
    }

    private static List sorted(List rows) {
        List result = new ArrayList();
        for (Iterator i = rows.iterator(); i.hasNext();) {
            result.add(String.valueOf(i.next()));
        }
        Collections.sort(result);
        return result;
    }

    private JoinNode join(AbstractJoinNode strategy, JoinType type) throws Exception {
        JoinNode join = new JoinNode(++ids);
        join.addChild(access("SELECT g1.e1, g1.e2 FROM g1"));
        join.addChild(access("SELECT g2.e1, g2.e3 FROM g2"));
        join.setJoinType(type);
        join.setJoinStrategy(strategy);
        join.setJoinExpressions(Arrays.asList(e("g1.e1")), Arrays.asList(e("g2.e1")));
        join.setJoinCriteria(new QueryParser().parseCriteria("g1.e1 = g2.e1"));
        return join;
    }

    private static final List INNER = Arrays.asList("[1, a, 1, x]", "[1, a, 1, y]", "[3, c, 3, z]");
    private static final List LEFT_OUTER = Arrays.asList("[1, a, 1, x]", "[1, a, 1, y]", "[2, b, null, null]", "[3, c, 3, z]", "[null, n, null, null]");

    /**
     * A merge join (each side sorted on its keys) joins inner and left outer; a null key joins no
     * row. A full outer join (nested loop) pads the unmatched rows of either side to the other
     * side's width. (Hash, nested-loop and cross joins: ProcessorPipelineTest.)
     */
    @Test
    void mergeAndFullOuterJoins() throws Exception {
        assertEquals(INNER, sorted(run(join(new MergeJoinNode(), JoinType.JOIN_INNER))));
        assertEquals(LEFT_OUTER, sorted(run(join(new MergeJoinNode(), JoinType.JOIN_LEFT_OUTER))));
        JoinNode full = new JoinNode(++ids);
        full.addChild(access("SELECT g1.e1, g1.e2 FROM g1"));
        full.addChild(access("SELECT g2.e1 FROM g2"));
        full.setJoinType(JoinType.JOIN_FULL_OUTER);
        full.setJoinStrategy(new NestedLoopJoinNode());
        full.setJoinCriteria(new QueryParser().parseCriteria("g1.e1 = g2.e1"));
        assertEquals(Arrays.asList("[1, a, 1]", "[1, a, 1]", "[2, b, null]", "[3, c, 3]", "[null, n, null]", "[null, null, 4]"), sorted(run(full)));
    }

    /**
     * A hash join stopped by a limit after its first row, then reset, runs again from the start
     * (no matches left over from the stopped run).
     */
    @Test
    void hashJoinRunsAgainAfterReset() throws Exception {
        JoinNode join = new JoinNode(++ids);
        join.addChild(access("SELECT g2.e1, g2.e3 FROM g2"));
        join.addChild(access("SELECT g1.e1, g1.e2 FROM g1"));
        join.setJoinStrategy(new HashJoinNode());
        join.setJoinExpressions(Arrays.asList(e("g2.e1")), Arrays.asList(e("g1.e1")));
        join.setBatchSize(1);
        LimitNode limit = new LimitNode(++ids, new Constant(1), null);
        limit.addChild(join);
        RelationalPlan plan = new RelationalPlan(limit);
        List first = run(plan);
        assertEquals(1, first.size());
        plan.reset();
        assertEquals(first, run(plan));
    }

    private JoinNode dependentJoin(String independentSql, String criteria, List independent, List dependent, JoinStrategy strategy, DependentAccessNode dan) throws Exception {
        ResultCache cache = new ResultCache();
        DependentFeederNode feeder = new DependentFeederNode(++ids);
        AccessNode left = access(independentSql);
        feeder.addChild(left);
        feeder.setElements(left.getElements());
        feeder.setCache(cache);
        Command query = parse("SELECT g2.e1, g2.e3 FROM g2");
        dan.setQuery(query);
        dan.setModelName("pm1");
        dan.setElements(query.getProjectedSymbols());
        dan.setCriteria(new QueryParser().parseCriteria(criteria));
        dan.setJoinElements(independent, dependent);
        dan.setJoinStrategy(strategy);
        dan.setResultCache(cache);
        AccessNode right = new AccessNode(++ids);
        right.addChild(dan);
        right.setElements(dan.getElements());
        JoinNode join = new JoinNode(++ids);
        join.addChild(feeder);
        join.addChild(right);
        join.setJoinStrategy(new HashJoinNode());
        join.setJoinExpressions(independent, dependent);
        return join;
    }

    /**
     * A merge of two value sets whose second is over the threshold sorts and de-duplicates in a node
     * inserted under the access node; a reset takes it out again.
     */
    @Test
    void dependentMergeInsertsDuplicateRemovalUntilReset() throws Exception {
        DependentAccessNode dan = new DependentAccessNode(++ids);
        dan.setThreshold(1);
        dan.setIdGenerator(new IDGenerator(new IntegerIDFactory()));
        JoinNode join = dependentJoin("SELECT g3.e1, g3.e3 FROM g3", "g3.e1 = g2.e1 AND g3.e3 = g2.e3",
            Arrays.asList(e("g3.e1"), e("g3.e3")), Arrays.asList(e("g2.e1"), e("g2.e3")), JoinStrategy.MERGE, dan);
        RelationalPlan plan = new RelationalPlan(join);
        assertEquals(Arrays.asList("[1, x, 1, x]", "[1, y, 1, y]"), sorted(run(plan)));
        ProcessingNode access = join.getChildren()[1];
        assertTrue(access.getChildren()[0] instanceof DuplicateRemovalNode);
        plan.reset();
        assertSame(dan, access.getChildren()[0]);
        assertSame(access, dan.getParent());
    }

    /** One row per command of a batch: its update count, 0 for a command that changes no row. */
    @Test
    void batchedUpdate() throws Exception {
        List commands = Arrays.asList(parse("UPDATE g1 SET e2 = 'q' WHERE e1 = 1"), parse("DELETE FROM g1 WHERE 1 = 0"),
                                      parse("INSERT INTO g1 (e1, e2) VALUES (5, 'e')"));
        com.brabelia.query.join.DependentAccessNode batch = new com.brabelia.query.join.DependentAccessNode(100, commands, "pm1");
        batch.setElements(Arrays.asList(e("count")));
        assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(0), Arrays.asList(1)), run(batch));
        assertEquals(1, data.commands.size());
        assertEquals(Arrays.asList(1, "q"), data.rows("g1").get(0));
        assertEquals(5, data.rows("g1").size());
    }

    private static void addPlans(ProcedurePlan plan, Block block) throws Exception {
        for (Iterator i = block.getStatements().iterator(); i.hasNext();) {
            Object statement = i.next();
            Command command = statement instanceof CommandStatement ? ((CommandStatement)statement).getCommand()
                : statement instanceof AssignmentStatement && ((AssignmentStatement)statement).hasCommand() ? ((AssignmentStatement)statement).getCommand()
                : statement instanceof LoopStatement ? ((LoopStatement)statement).getCommand() : null;
            if (command != null) {
                AccessNode access = new AccessNode(1);
                access.setCommand(command);
                access.setElements(command.getProjectedSymbols());
                plan.addCommandPlan(command, new RelationalPlan(access));
            }
            if (statement instanceof LoopStatement) {
                addPlans(plan, ((LoopStatement)statement).getBlock());
            } else if (statement instanceof WhileStatement) {
                addPlans(plan, ((WhileStatement)statement).getBlock());
            } else if (statement instanceof IfStatement) {
                addPlans(plan, ((IfStatement)statement).getIfBlock());
            }
        }
    }

    /**
     * The statements of an update procedure run in order, with the user's values as INPUT
     * variables, a declared variable, loops (with BREAK) and a temporary group.
     */
    @Test
    void updateProcedure() throws Exception {
        CreateUpdateProcedureCommand procedure = (CreateUpdateProcedureCommand)parse("CREATE PROCEDURE BEGIN "
            + "DECLARE integer total = 0; "
            + "LOOP ON (SELECT g2.e1 FROM g2) AS c BEGIN IF (c.e1 = INPUT.e1) BEGIN total = c.e1; BREAK; END END "
            + "SELECT g1.e1, g1.e2 INTO #t FROM g1 WHERE g1.e1 = total; "
            + "ROWS_UPDATED = UPDATE g1 SET e2 = INPUT.e2 WHERE e1 = total; "
            + "INSERT INTO #t (e1, e2) VALUES (total, 'z'); "
            + "LOOP ON (SELECT #t.e1, #t.e2 FROM #t) AS t BEGIN INSERT INTO g3 (e1, e3) VALUES (t.e1, t.e2); END "
            + "END");
        procedure.setUserCommand(parse("UPDATE vm1.g SET e1 = 3, e2 = 'new'"));
        ProcedurePlan plan = new ProcedurePlan(procedure);
        addPlans(plan, procedure.getBlock());
        assertEquals(Arrays.asList(Arrays.asList(1)), run(plan));
        assertEquals(Arrays.asList(3, "new"), data.rows("g1").get(2));
        assertEquals("[[1, x], [1, y], [3, c], [3, z]]", data.rows("g3").toString());
    }

    /** The processor gives the evaluators the values of a subquery from the plan made for it. */
    @Test
    void subqueryValues() throws Exception {
        Query query = (Query)parse("SELECT g1.e1, g1.e2 FROM g1 WHERE g1.e1 IN (SELECT g2.e1 FROM g2) AND EXISTS (SELECT g2.e1 FROM g2 WHERE g2.e1 = 4)");
        SelectNode select = new SelectNode(++ids);
        AccessNode g1 = access("SELECT g1.e1, g1.e2 FROM g1");
        select.addChild(g1);
        select.setElements(g1.getElements());
        select.setCriteria(query.getCriteria());
        RelationalPlan plan = new RelationalPlan(select);
        for (Iterator i = com.brabelia.query.sql.util.SubqueryCollector.getSubqueries(query.getCriteria(), false).iterator(); i.hasNext();) {
            Object container = i.next();
            Command subquery = container instanceof ExistsCriteria ? ((ExistsCriteria)container).getCommand() : ((SubquerySetCriteria)container).getCommand();
            AccessNode access = new AccessNode(++ids);
            access.setCommand(subquery);
            access.setElements(subquery.getProjectedSymbols());
            plan.addSubqueryPlan(subquery, new RelationalPlan(access));
        }
        assertEquals(Arrays.asList("[1, a]", "[3, c]"), sorted(run(plan)));
    }

    /** now() gives one value for the whole command: the one it gave first in the command's context. */
    @Test
    void nowIsOneValuePerCommand() throws Exception {
        com.brabelia.query.sql.symbol.Expression now = new QueryParser().parseExpression("now()");
        CommandContext context = new CommandContext("p1", "c1");
        Object first = ExpressionEvaluator.evaluate(now, Collections.EMPTY_MAP, Collections.EMPTY_LIST, null, context);
        Thread.sleep(20);
        assertEquals(first, ExpressionEvaluator.evaluate(now, Collections.EMPTY_MAP, Collections.EMPTY_LIST, null, (CommandContext)context.clone()));
        assertTrue(!first.equals(ExpressionEvaluator.evaluate(now, Collections.EMPTY_MAP, Collections.EMPTY_LIST, null, new CommandContext())));
    }
}

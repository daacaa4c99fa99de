package com.brabelia.query.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import com.brabelia.common.buffer.TupleSourceID;
import com.brabelia.common.buffer.TupleSourceNotFoundException;
import com.brabelia.core.id.IDGenerator;
import com.brabelia.core.id.IntegerIDFactory;
import com.brabelia.query.dependent.DependentAccessNode;
import com.brabelia.query.dependent.DependentFeederNode;
import com.brabelia.query.dependent.DuplicateRemovalNode;
import com.brabelia.query.dependent.LimitNode;
import com.brabelia.query.dependent.ProcessingNode;
import com.brabelia.query.dependent.ResultCache;
import com.brabelia.query.eval.ExpressionEvaluator;
import com.brabelia.query.join.AccessNode;
import com.brabelia.query.join.HashJoinNode;
import com.brabelia.query.join.JoinNode;
import com.brabelia.query.optimizer.plan.join.JoinStrategy;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.util.CommandContext;

/**
 * The branches of processing nodes that no plan of the program reaches (the others: QueryOptimizerTest,
 * through the driver), run by the query processor over tables held in memory:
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

    /**
     * A hash join stopped by a limit after its first row, then reset, runs again from the start
     * (no matches left over from the stopped run). The program resets a plan in a procedure's loop,
     * and its hash joins stop early only past a batch of 100 rows.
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
     * inserted under the access node; a reset takes it out again. (The planner sets no threshold.)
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

    /** One row per command of a batch: its update count, 0 for a command that changes no row. (Plans make this node only for the rows of a query: QueryServerTest.) */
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

    /** A dependent feeder reset before it is closed lets go of the rows it buffered. (Plans close each node before a reset.) */
    @Test
    void dependentFeederResetReleasesItsBuffer() throws Exception {
        List made = new ArrayList();
        BufferManagerImpl buffers = new BufferManagerImpl() {
            public TupleSourceID createTupleSource(List schema, String[] typeNames, String groupName, int type) {
                made.add(super.createTupleSource(schema, typeNames, groupName, type));
                return (TupleSourceID)made.get(made.size() - 1);
            }
        };
        DependentFeederNode feeder = new DependentFeederNode(++ids);
        feeder.addChild(access("SELECT g1.e1, g1.e2 FROM g1"));
        feeder.setElements(feeder.getChildren()[0].getElements());
        feeder.initialize(new CommandContext("p1", "c1"), buffers, data);
        feeder.reset();
        assertThrows(TupleSourceNotFoundException.class, () -> buffers.getTupleSource((TupleSourceID)made.get(made.size() - 1)));
    }
}

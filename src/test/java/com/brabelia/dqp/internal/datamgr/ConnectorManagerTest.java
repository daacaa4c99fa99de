package com.brabelia.dqp.internal.datamgr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.common.buffer.BufferManagerImpl;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.dqp.internal.datamgr.impl.ConnectorManagerImpl;
import com.brabelia.dqp.internal.process.ConnectorCapabilitiesFinder;
import com.brabelia.dqp.message.AtomicRequestMessage;
import com.brabelia.dqp.message.RequestID;
import com.brabelia.dqp.message.RequestMessage;
import com.brabelia.dqp.message.ResultsMessage;
import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.RelationalFactory;
import com.brabelia.metamodels.relational.impl.RelationalPackageImpl;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.query.analysis.AnalysisRecord;
import com.brabelia.query.metadata.VDBMetadata;
import com.brabelia.query.optimizer.QueryOptimizer;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.processor.ProcessorDataManager;
import com.brabelia.query.processor.QueryProcessor;
import com.brabelia.query.resolver.QueryResolver;
import com.brabelia.query.rewriter.QueryRewriter;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.util.CommandContext;

/**
 * Commands planned with the capabilities a connector manager reports, run by its JDBC connector
 * on an H2 database: the SQL the source receives and the rows that come back.
 */
public class ConnectorManagerTest {

    private Connection db;
    private Properties connection = new Properties();
    private EmfResource model = new EmfResource(URI.createURI("src1.xmi")); //$NON-NLS-1$
    private List managers = new ArrayList();

    @BeforeEach
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("connector").toFile(); //$NON-NLS-1$
        dir.deleteOnExit();
        connection.setProperty("driver", "org.h2.Driver"); //$NON-NLS-1$ //$NON-NLS-2$
        connection.setProperty("url", "jdbc:h2:" + new File(dir, "db").getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        db = DriverManager.getConnection(connection.getProperty("url")); //$NON-NLS-1$
        model.getAnnotation(RelationalPackageImpl.eNS_URI, true).getDetails().put(VDBMetadata.MODEL_TYPE, "PHYSICAL"); //$NON-NLS-1$
        table("a", "id integer, name varchar(20)", new Object[][] {{1, "one"}, {2, "two"}, {3, "three"}}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        table("b", "id integer, a_id integer", new Object[][] {{10, 1}, {20, 2}, {21, 2}}); //$NON-NLS-1$ //$NON-NLS-2$
        table("t", "id integer, ts timestamp", new Object[][] {{1, Timestamp.valueOf("2020-01-01 07:00:00")}, {2, Timestamp.valueOf("2020-01-01 10:00:00")}}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        db.createStatement().execute("SET QUERY_STATISTICS TRUE"); //$NON-NLS-1$
    }

    @AfterEach
    public void tearDown() throws Exception {
        for (int i = 0; i < managers.size(); i++) {
            ((ConnectorManagerImpl) managers.get(i)).stop();
        }
        db.close();
    }

    private void table(String name, String columns, Object[][] rows) throws Exception {
        db.createStatement().execute("CREATE TABLE " + name + " (" + columns + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        PreparedStatement insert = db.prepareStatement("INSERT INTO " + name + " VALUES (?, ?)"); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 0; i < rows.length; i++) {
            insert.setObject(1, rows[i][0]);
            insert.setObject(2, rows[i][1]);
            insert.execute();
        }
        BaseTable table = RelationalFactory.eINSTANCE.createBaseTable();
        table.setName(name);
        String[] parts = columns.split(", "); //$NON-NLS-1$
        for (int i = 0; i < parts.length; i++) {
            Column column = RelationalFactory.eINSTANCE.createColumn();
            column.setName(parts[i].split(" ")[0]); //$NON-NLS-1$
            column.setNativeType(parts[i].split(" ")[1].replace("(20)", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            table.getColumns().add(column);
        }
        model.getContents().add(table);
    }

    /** Plans the query with the manager's capabilities and runs it through the manager. */
    private List run(final ConnectorManagerImpl manager, String sql) throws Exception {
        managers.add(manager);
        manager.start();
        VDBMetadata metadata = new VDBMetadata(Collections.singletonList(model));
        Command command = new QueryParser().parseCommand(sql);
        QueryResolver.resolveCommand(command, metadata);
        CommandContext context = new CommandContext("proc", "conn"); //$NON-NLS-1$ //$NON-NLS-2$
        QueryRewriter.rewrite(command, null, metadata, context);
        Map byModel = new HashMap();
        byModel.put("SRC1", manager); //$NON-NLS-1$
        final RequestMessage request = new RequestMessage();
        request.setRequestID(new RequestID(1));
        ProcessorDataManager dataManager = new ProcessorDataManager() {
            public TupleSource registerRequest(Object processorID, Object atomic, String modelName, int nodeID) throws BrabeLiaComponentException {
                ResultsMessage results = manager.executeRequest(new AtomicRequestMessage(request, (Command) atomic, nodeID));
                if (results.getException() != null) {
                    throw new BrabeLiaComponentException(results.getException(), results.getException().getMessage());
                }
                return new BufferManagerImpl.ListTupleSource(((Command) atomic).getProjectedSymbols(), results.getResults());
            }
        };
        BufferManagerImpl buffers = new BufferManagerImpl();
        QueryProcessor processor = new QueryProcessor(QueryOptimizer.optimizePlan(command, metadata, null, new ConnectorCapabilitiesFinder(byModel),
            AnalysisRecord.createNonRecordingRecord(), context), context, buffers, dataManager);
        processor.process();
        TupleSource results = buffers.getTupleSource(processor.getResultsID());
        List rows = new ArrayList();
        results.openSource();
        for (List row = results.nextTuple(); row != null; row = results.nextTuple()) {
            rows.add(row);
        }
        return rows;
    }

    /** @return the statements the source ran, as it received them */
    private List sourceStatements() throws Exception {
        List statements = new ArrayList();
        ResultSet rs = db.createStatement().executeQuery("SELECT SQL_STATEMENT FROM INFORMATION_SCHEMA.QUERY_STATISTICS"); //$NON-NLS-1$
        while (rs.next()) {
            if (rs.getString(1).startsWith("SELECT a.")) { //$NON-NLS-1$
                statements.add(rs.getString(1));
            }
        }
        return statements;
    }

    @Test
    public void joinWithCriteriaIsPushedWithItsValuesAsParameters() throws Exception {
        List rows = run(new ConnectorManagerImpl("src1", connection), //$NON-NLS-1$
            "SELECT a.name, b.id FROM src1.a AS a, src1.b AS b WHERE a.id = b.a_id AND a.name = 'two' ORDER BY b.id"); //$NON-NLS-1$
        assertEquals(Arrays.asList(Arrays.asList("two", 20), Arrays.asList("two", 21)), rows); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(Arrays.asList("SELECT a.name, b.id FROM a AS a INNER JOIN b AS b ON a.id = b.a_id WHERE a.name = ? ORDER BY b.id"), sourceStatements()); //$NON-NLS-1$
    }

    @Test
    public void aSourceWithADataTimeZoneGetsTimestampConstantsShifted() throws Exception {
        String sql = "SELECT id FROM src1.t WHERE ts = {ts'2020-01-01 10:00:00'}"; //$NON-NLS-1$
        assertEquals(Arrays.asList(Arrays.asList(2)), run(new ConnectorManagerImpl("src1", connection), sql)); //$NON-NLS-1$
        // the source's values are 3 hours west of the server's: the server's 10:00 is its 07:00
        int west = TimeZone.getDefault().getOffset(1577869200000L) / 60000 - 180;
        Properties shifted = (Properties) connection.clone();
        shifted.setProperty(ConnectorManagerImpl.DATA_TIME_ZONE, String.format("GMT%+03d:%02d", west / 60, Math.abs(west % 60))); //$NON-NLS-1$
        assertEquals(Arrays.asList(Arrays.asList(1)), run(new ConnectorManagerImpl("src1", shifted), sql)); //$NON-NLS-1$
    }
}

package com.brabelia.query.optimizer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.common.buffer.BufferManagerImpl;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.RelationalFactory;
import com.brabelia.metamodels.relational.View;
import com.brabelia.metamodels.relational.impl.RelationalPackageImpl;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.query.metadata.VDBMetadata;
import com.brabelia.query.optimizer.capabilities.BasicSourceCapabilities;
import com.brabelia.query.optimizer.capabilities.CapabilitiesFinder;
import com.brabelia.query.optimizer.capabilities.SourceCapabilities;
import com.brabelia.query.processor.ProcessorDataManager;
import com.brabelia.query.sql.lang.Command;

/**
 * Test data of XMLPlannerTest (the other engine tests go through the driver): physical models made
 * in memory, the VDB metadata over them, the capabilities of their sources and a data manager whose
 * sources are the schemas (one per model) of an H2 database in a temporary folder.
 */
public class TestVDB {

    private Connection connection;

    /** The capability keys that CapabilitiesConverter sets and the test database supports (not FULL OUTER JOIN). */
    public static final String[] ALL_CAPABILITIES = {"QUERY.SELECT.DISTINCT", "QUERY.SELECT.LITERALS", "QUERY.FROM.JOIN.ALIAS", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        "QUERY.FROM.JOIN", "QUERY.FROM.JOIN.SELFJOIN", "QUERY.FROM.JOIN.OUTER", "QUERY.WHERE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        "QUERY.WHERE.BETWEEN", "QUERY.WHERE.COMPARE", "QUERY.WHERE.COMPARE.EQ", "QUERY.WHERE.COMPARE.NE", "QUERY.WHERE.COMPARE.LT", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        "QUERY.WHERE.COMPARE.LE", "QUERY.WHERE.COMPARE.GT", "QUERY.WHERE.COMPARE.GE", "QUERY.WHERE.LIKE", "QUERY.WHERE.IN", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        "QUERY.WHERE.ISNULL", "QUERY.WHERE.AND", "QUERY.WHERE.OR", "QUERY.WHERE.NOT", "QUERY.ORDERBY", "QUERY.AGGREGATES", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        "QUERY.AGGREGATES.SUM", "QUERY.AGGREGATES.AVG", "QUERY.AGGREGATES.MIN", "QUERY.AGGREGATES.MAX", "QUERY.AGGREGATES.COUNT", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        "QUERY.AGGREGATES.COUNT.STAR"}; //$NON-NLS-1$

    private final Map models = new HashMap();
    private final Map capabilities = new HashMap();

    /** Adds a physical model whose source has the given capabilities. */
    public EmfResource addModel(String source, String[] capabilityKeys) {
        EmfResource model = new EmfResource(URI.createURI(source + ".xmi")); //$NON-NLS-1$
        model.getAnnotation(RelationalPackageImpl.eNS_URI, true).getDetails().put(VDBMetadata.MODEL_TYPE, "PHYSICAL"); //$NON-NLS-1$
        models.put(source, model);
        BasicSourceCapabilities caps = new BasicSourceCapabilities();
        for (int i = 0; i < capabilityKeys.length; i++) {
            caps.setCapabilitySupport(capabilityKeys[i], true);
        }
        capabilities.put(source, caps);
        execute("CREATE SCHEMA " + source); //$NON-NLS-1$
        return model;
    }

    /** Adds a table "source.name" with columns given as "name type" (engine or JDBC type names). */
    public BaseTable addTable(String source, String name, String[] columns) {
        BaseTable table = RelationalFactory.eINSTANCE.createBaseTable();
        table.setName(name);
        for (int i = 0; i < columns.length; i++) {
            String[] parts = columns[i].split(" "); //$NON-NLS-1$
            Column column = RelationalFactory.eINSTANCE.createColumn();
            column.setName(parts[0]);
            column.setNativeType(parts[1]);
            table.getColumns().add(column);
        }
        ((EmfResource) models.get(source)).getContents().add(table);
        StringBuffer ddl = new StringBuffer("CREATE TABLE " + source + '.' + name + " ("); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 0; i < columns.length; i++) {
            ddl.append(i > 0 ? ", " : "").append(columns[i].replace("string", "varchar(100)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        execute(ddl.append(')').toString());
        return table;
    }

    /** Adds rows to a table "source.name". */
    public void insert(String table, Object[][] rows) throws SQLException {
        for (int i = 0; i < rows.length; i++) {
            StringBuffer sql = new StringBuffer("INSERT INTO " + table + " VALUES ("); //$NON-NLS-1$ //$NON-NLS-2$
            for (int j = 0; j < rows[i].length; j++) {
                sql.append(j > 0 ? ", ?" : "?"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            PreparedStatement stmt = getConnection().prepareStatement(sql.append(')').toString());
            for (int j = 0; j < rows[i].length; j++) {
                stmt.setObject(j + 1, rows[i][j]);
            }
            stmt.executeUpdate();
            stmt.close();
        }
    }

    private Connection getConnection() throws SQLException {
        if (connection == null) {
            try {
                File dir = Files.createTempDirectory("testvdb").toFile(); //$NON-NLS-1$
                dir.deleteOnExit();
                connection = DriverManager.getConnection("jdbc:h2:" + new File(dir, "db").getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
        }
        return connection;
    }

    private void execute(String sql) {
        try {
            Statement stmt = getConnection().createStatement();
            stmt.execute(sql);
            stmt.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void close() throws SQLException {
        if (connection != null) {
            connection.close();
        }
    }

    /** A data manager that runs each query's SQL on the model's schema and gives its rows. */
    public ProcessorDataManager getDataManager() {
        return new ProcessorDataManager() {
            public TupleSource registerRequest(Object processorID, Object command, String modelName, int nodeID) throws BrabeLiaComponentException {
                List rows = new ArrayList();
                try (Statement stmt = getConnection().createStatement()) {
                    ResultSet rs = stmt.executeQuery(command.toString());
                    while (rs.next()) {
                        List row = new ArrayList();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            row.add(rs.getObject(i));
                        }
                        rows.add(row);
                    }
                } catch (SQLException e) {
                    throw new BrabeLiaComponentException(e, e.getMessage());
                }
                return new BufferManagerImpl.ListTupleSource(((Command) command).getProjectedSymbols(), rows);
            }
        };
    }

    /** Adds a virtual model holding one view "source.name" defined by the given query. */
    public View addView(String source, String name, String[] columns, String selectSql) {
        EmfResource model = new EmfResource(URI.createURI(source + ".xmi")); //$NON-NLS-1$
        model.getAnnotation(RelationalPackageImpl.eNS_URI, true).getDetails().put(VDBMetadata.MODEL_TYPE, VDBMetadata.VIRTUAL);
        models.put(source, model);
        View view = RelationalFactory.eINSTANCE.createView();
        view.setName(name);
        for (int i = 0; i < columns.length; i++) {
            String[] parts = columns[i].split(" "); //$NON-NLS-1$
            Column column = RelationalFactory.eINSTANCE.createColumn();
            column.setName(parts[0]);
            column.setNativeType(parts[1]);
            view.getColumns().add(column);
        }
        view.setSelectSql(selectSql);
        model.getContents().add(view);
        return view;
    }

    public VDBMetadata getMetadata() {
        return new VDBMetadata(models.values());
    }

    public CapabilitiesFinder getCapabilitiesFinder() {
        return new CapabilitiesFinder() {
            public SourceCapabilities findCapabilities(String modelName) {
                return (SourceCapabilities) capabilities.get(modelName);
            }
        };
    }
}

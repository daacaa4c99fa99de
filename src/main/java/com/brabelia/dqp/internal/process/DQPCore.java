package com.brabelia.dqp.internal.process;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.common.buffer.BufferManagerImpl;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.common.buffer.TupleSourceID;
import com.brabelia.common.comm.api.ClientConnection;
import com.brabelia.common.comm.api.Message;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.core.id.IDGenerator;
import com.brabelia.dqp.DQPPlugin;
import com.brabelia.dqp.tools.mmshell.VDBContext;
import com.brabelia.dqp.internal.datamgr.impl.ConnectorManagerImpl;
import com.brabelia.dqp.message.AtomicRequestMessage;
import com.brabelia.dqp.message.RequestID;
import com.brabelia.dqp.message.RequestMessage;
import com.brabelia.dqp.message.ResultsMessage;
import com.brabelia.metamodels.relational.impl.RelationalPackageImpl;
import com.brabelia.metamodels.xml.impl.XmlPackageImpl;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.modeler.internal.core.resource.EmfResourceFactory;
import com.brabelia.query.analysis.AnalysisRecord;
import com.brabelia.query.metadata.VDBMetadata;
import com.brabelia.query.optimizer.QueryOptimizer;
import com.brabelia.query.optimizer.xml.XMLPlanner;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.processor.ProcessorPlan;
import com.brabelia.query.processor.QueryProcessor;
import com.brabelia.query.resolver.QueryResolver;
import com.brabelia.query.rewriter.QueryRewriter;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.XQuery;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.Reference;
import com.brabelia.query.sql.symbol.SingleElementSymbol;
import com.brabelia.query.sql.util.ReferenceCollector;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.util.TypeNameUtil;
import com.brabelia.query.xquery.XQueryPlan;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

/**
 * The embedded query server: one per mm.properties file. A client connects to a VDB and sends
 * requests; each is parsed, resolved, rewritten, planned and processed, tracked by the
 * {@link RequestManager} from its start to its close. The commands of the plans go to the connector
 * managers of the VDB's physical models through a {@link DataTierManager}.
 */
public class DQPCore {

    /** The VDB name of the admin connection: it serves no VDB. */
    public static final String ADMIN_VDB = "Admin"; //$NON-NLS-1$

    private static final Map INSTANCES = new HashMap();
    private static long lastConnectionID;

    private final String propertiesPath;
    private final RequestManager requestManager = new RequestManager();
    private final BufferManager bufferManager = new BufferManagerImpl();
    /** A LOB value of the results -> the connector manager that holds it. */
    final Map lobManagers = new HashMap();

    private DQPCore(String propertiesPath) {
        this.propertiesPath = propertiesPath;
    }

    /** @return the server of the properties file, started on first use */
    public static synchronized DQPCore getInstance(String mmPropertiesPath) {
        DQPCore core = (DQPCore) INSTANCES.get(mmPropertiesPath);
        if (core == null) {
            core = new DQPCore(mmPropertiesPath);
            INSTANCES.put(mmPropertiesPath, core);
        }
        return core;
    }

    RequestManager getRequestManager() {
        return requestManager;
    }

    /**
     * Opens a connection to the VDB of that name: the one open in the shell, or else the folder of
     * that name among the shell's known VDBs. Its physical models get their connector managers, started.
     */
    public ClientConnection connect(String vdbName) throws BrabeLiaComponentException {
        ServerConnection connection;
        synchronized (DQPCore.class) {
            connection = new ServerConnection(vdbName, String.valueOf(++lastConnectionID));
        }
        if (ADMIN_VDB.equalsIgnoreCase(vdbName)) {
            return connection;
        }
        File folder = findVDB(vdbName);
        if (folder == null) {
            throw new BrabeLiaComponentException(DQPPlugin.Util.getString("DQPCore.unknown_vdb", vdbName)); //$NON-NLS-1$
        }
        RelationalPackageImpl.eINSTANCE.getName();
        XmlPackageImpl.eINSTANCE.getName();
        ResourceSet resources = new ResourceSetImpl();
        resources.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xmi", new EmfResourceFactory()); //$NON-NLS-1$
        List models = new ArrayList();
        File[] files = folder.listFiles();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (!name.endsWith(".xmi")) { //$NON-NLS-1$
                continue;
            }
            EmfResource model = (EmfResource) resources.getResource(URI.createFileURI(files[i].getAbsolutePath()), true);
            models.add(model);
            if (model.getAnnotation(VDBContext.CONNECTION, false) != null) {
                Properties props = new Properties();
                props.putAll(model.getAnnotation(VDBContext.CONNECTION, false).getDetails().map());
                String source = name.substring(0, name.length() - 4);
                ConnectorManagerImpl manager = new ConnectorManagerImpl(source, props);
                manager.start();
                connection.managers.put(source.toUpperCase(), manager);
            }
        }
        connection.multiSource = MultiSourceModifier.bind(models, connection.managers);
        connection.metadata = new VDBMetadata(models);
        return connection;
    }

    /**
     * @return the folder of the VDB open in the shell, else the one of that name among the known VDBs
     * that the shell keeps (<code>&lt;mmshell.dir&gt;/plugins/knownVdbs.txt</code>), or null
     */
    private File findVDB(String vdbName) throws BrabeLiaComponentException {
        if (VDBContext.getOpenVDBFolder(vdbName) != null) {
            return VDBContext.getOpenVDBFolder(vdbName);
        }
        File shellDir = new File(System.getProperty("mmshell.dir", new File(propertiesPath).getAbsoluteFile().getParent())); //$NON-NLS-1$
        File known = new File(new File(shellDir, "plugins"), "knownVdbs.txt"); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            if (known.isFile()) {
                for (Iterator iter = Files.readAllLines(known.toPath()).iterator(); iter.hasNext();) {
                    File folder = new File(((String) iter.next()).trim());
                    if (folder.getName().equalsIgnoreCase(vdbName) && folder.isDirectory()) {
                        return folder;
                    }
                }
            }
        } catch (IOException e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        }
        return null;
    }

    /** Closes the connection: its requests and its connector managers. */
    public void closeConnection(ClientConnection connection) {
        ServerConnection conn = (ServerConnection) connection;
        for (Iterator iter = requestManager.getRequestIdByClient(conn).iterator(); iter.hasNext();) {
            closeRequest((RequestID) iter.next());
        }
        for (Iterator iter = conn.managers.values().iterator(); iter.hasNext();) {
            ConnectorManagerImpl manager = (ConnectorManagerImpl) iter.next();
            manager.closeConnection(conn);
            manager.stop();
        }
        conn.managers.clear();
    }

    /**
     * Runs a request to its end: parse, resolve, rewrite, plan, process. The reply holds all its rows
     * (an update: one row holding the count), their column names and types, the plan and the
     * warnings, or the exception. A LOB request is answered by the connector manager that holds
     * the value.
     */
    public ResultsMessage executeRequest(RequestMessage request) {
        if (request.isLobRequest()) {
            return executeLobRequest(request);
        }
        ResultsMessage results = new ResultsMessage(request, true);
        ServerConnection conn = (ServerConnection) request.getClientConnection();
        RequestID requestID = request.getRequestID();
        request.setSubmittedTimestamp(new Date());
        try {
            if (conn.metadata == null) {
                throw new BrabeLiaComponentException(DQPPlugin.Util.getString("DQPCore.no_vdb")); //$NON-NLS-1$
            }
            Command command = new QueryParser().parseCommand(request.getCommandString());
            List values = request.getParameterValues();
            for (Iterator iter = ReferenceCollector.getReferences(command).iterator(); iter.hasNext();) {
                Reference reference = (Reference) iter.next();
                if (values == null || reference.getIndex() >= values.size()) {
                    throw new BrabeLiaComponentException(DQPPlugin.Util.getString("DQPCore.no_value", new Integer(reference.getIndex() + 1))); //$NON-NLS-1$
                }
                reference.setExpression(new Constant(values.get(reference.getIndex())));
            }
            CommandContext context = new CommandContext(requestID, conn.connectionID);
            context.setMultiSourcePlanModifier(conn.multiSource);
            AnalysisRecord analysis = AnalysisRecord.createNonRecordingRecord();
            // a query of an XML document is planned from the parsed command
            ProcessorPlan plan = command instanceof XQuery ? new XQueryPlan((XQuery) command, conn.metadata, new ConnectorCapabilitiesFinder(conn.managers), IDGenerator.getInstance())
                : XMLPlanner.planDocument(command, conn.metadata, new ConnectorCapabilitiesFinder(conn.managers), context);
            if (plan == null) {
                QueryResolver.resolveCommand(command, conn.metadata);
                command = QueryRewriter.rewrite(command, null, conn.metadata, context);
                plan = QueryOptimizer.optimizePlan(command, conn.metadata, IDGenerator.getInstance(),
                                                   new ConnectorCapabilitiesFinder(conn.managers), analysis, context);
            }
            if (conn.multiSource != null) {
                conn.multiSource.modifyPlan(plan, conn.metadata);
            }
            List columns = plan.getOutputElements();
            TupleSourceID resultsID = bufferManager.createTupleSource(columns, TypeNameUtil.getTypeNames(columns), conn.connectionID, 1);
            context.setTupleSourceID(resultsID);
            QueryProcessor processor = new QueryProcessor(plan, context, bufferManager, new DataTierManager(this, request, conn.managers));
            requestManager.addRequest(request, command, processor, resultsID, analysis);
            requestManager.startProcessing(requestID);
            request.setProcessingTimestamp(new Date());
            processor.process();
            requestManager.markDoneProcessing(requestID, null);
            List rows = new ArrayList();
            TupleSource tuples = bufferManager.getTupleSource(resultsID);
            tuples.openSource();
            for (List row = tuples.nextTuple(); row != null; row = tuples.nextTuple()) {
                rows.add(row);
            }
            tuples.closeSource();
            bufferManager.removeTupleSource(resultsID);
            results.setResults(rows);
            // a SELECT INTO gives the count of the rows it inserted
            results.setUpdateResult(command.getType() != Command.TYPE_QUERY && command.getType() != Command.TYPE_XQUERY
                                    || command instanceof Query && ((Query) command).getInto() != null);
            String[] names = new String[columns.size()];
            String[] types = new String[columns.size()];
            for (int i = 0; i < names.length; i++) {
                SingleElementSymbol column = (SingleElementSymbol) columns.get(i);
                names[i] = column.getShortName();
                types[i] = DataTypeManager.getDataTypeName(column.getType());
            }
            results.setColumnNames(names);
            results.setDataTypes(types);
            results.setPlanDescription(plan.getDescriptionProperties());
            results.setWarnings(requestManager.getAndClearWarnings(requestID));
        } catch (Exception e) {
            requestManager.setProcessingException(requestID, e);
            results.setException(e);
        }
        return results;
    }

    /** A chunk (or, when start and size are 0, the length) of a LOB value of a request's results. */
    private ResultsMessage executeLobRequest(RequestMessage request) {
        ConnectorManagerImpl manager = (ConnectorManagerImpl) lobManagers.get(request.getValueID());
        try {
            if (manager == null) {
                throw new BrabeLiaComponentException(DQPPlugin.Util.getString("DQPCore.unknown_value", request.getValueID())); //$NON-NLS-1$
            }
            boolean lengthRequest = request.getStartPosition() == 0 && request.getChunkSize() == 0;
            long length = requestManager.getLobLength(request.getRequestID(), request.getValueID());
            if (lengthRequest && length > 0) {
                ResultsMessage results = new ResultsMessage(request, true);
                results.setStreamLength(length);
                return results;
            }
            if (!lengthRequest) {
                requestManager.getNextChunkPosition(request.getRequestID(), request.getValueID(), request.getStartPosition());
            }
            AtomicRequestMessage atomic = new AtomicRequestMessage(request, null, 0);
            atomic.setType(4);
            atomic.setLobRequest(true);
            atomic.setValueID(request.getValueID());
            atomic.setStartPosition(request.getStartPosition());
            atomic.setChunkSize(request.getChunkSize());
            ResultsMessage results = manager.executeRequest(atomic);
            if (lengthRequest && results.getException() == null) {
                requestManager.setLobLength(request.getRequestID(), request.getValueID(), results.getStreamLength());
            }
            return results;
        } catch (BrabeLiaComponentException e) {
            ResultsMessage results = new ResultsMessage(request, true);
            results.setException(e);
            return results;
        }
    }

    /** Cancels a running request: the commands it sent to sources are cancelled, and it sends no more. */
    public void cancelRequest(RequestID requestID) {
        requestManager.markRequestCancelled(requestID);
        List infos = requestManager.getAllConnectorInfo(requestID);
        if (infos == null) {
            return;
        }
        ServerConnection conn = (ServerConnection) requestManager.getRequest(requestID).getClientConnection();
        for (Iterator iter = infos.iterator(); iter.hasNext();) {
            ConnectorRequestInfo info = (ConnectorRequestInfo) iter.next();
            for (Iterator managers = conn.managers.values().iterator(); managers.hasNext();) {
                ConnectorManagerImpl manager = (ConnectorManagerImpl) managers.next();
                if (manager.getConnectorID().equals(info.getConnectorID())) {
                    manager.cancelRequest(info.getAtomicRequest());
                }
            }
        }
    }

    /** Closes a request: its state is dropped and its plan closed. */
    public void closeRequest(RequestID requestID) {
        requestManager.removeRequest(requestID);
    }

    public void setAutoCommit(ClientConnection connection, boolean autoCommit) throws BrabeLiaComponentException {
        for (Iterator iter = managers(connection).iterator(); iter.hasNext();) {
            ((ConnectorManagerImpl) iter.next()).setAutoCommit(connection, autoCommit);
        }
    }

    public void commit(ClientConnection connection) throws BrabeLiaComponentException {
        for (Iterator iter = managers(connection).iterator(); iter.hasNext();) {
            ((ConnectorManagerImpl) iter.next()).commit(connection);
        }
    }

    public void rollback(ClientConnection connection) throws BrabeLiaComponentException {
        for (Iterator iter = managers(connection).iterator(); iter.hasNext();) {
            ((ConnectorManagerImpl) iter.next()).rollback(connection);
        }
    }

    private static Collection managers(ClientConnection connection) {
        return ((ServerConnection) connection).managers.values();
    }

    /**
     * A client's connection to a VDB: its metadata, and the connector managers of its sources by
     * their names in upper case.
     */
    static class ServerConnection implements ClientConnection {

        final String vdbName;
        final String connectionID;
        VDBMetadata metadata;
        final Map managers = new HashMap();
        MultiSourceModifier multiSource;

        ServerConnection(String vdbName, String connectionID) {
            this.vdbName = vdbName;
            this.connectionID = connectionID;
        }

        public Object getConnectionProperty(String name) {
            if ("connectionID".equals(name)) { //$NON-NLS-1$
                return connectionID;
            }
            return "vdbName".equals(name) ? vdbName : null; //$NON-NLS-1$
        }

        /** Replies are returned to the caller of {@link DQPCore#executeRequest}: nothing is sent. */
        public void send(Message message, String messageKey) {
        }
    }
}

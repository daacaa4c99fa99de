package com.brabelia.dqp.internal.datamgr.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.common.comm.api.ClientConnection;
import com.brabelia.common.comm.api.Message;
import com.brabelia.common.comm.api.ServerListener;
import com.brabelia.common.comm.exception.CommunicationException;
import com.brabelia.common.log.LogManager;
import com.brabelia.data.api.Connection;
import com.brabelia.data.api.Connector;
import com.brabelia.data.api.ValueReference;
import com.brabelia.data.exception.ConnectorException;
import com.brabelia.data.jdbc.JDBCConnector;
import com.brabelia.dqp.internal.datamgr.ConnectorID;
import com.brabelia.dqp.internal.process.WorkQueue;
import com.brabelia.dqp.message.AtomicRequestMessage;
import com.brabelia.dqp.message.CapabilitiesMessage;
import com.brabelia.dqp.message.ResultsMessage;
import com.brabelia.query.lob.ValueID;
import com.brabelia.query.optimizer.capabilities.SourceCapabilities;

/**
 * The connector binding of one physical model: its connector (a JDBC connector over the model's
 * connection properties), the requests the server sends it through {@link InternalServerListener},
 * run on a work queue by {@link ConnectorWorker}, one source connection per client connection
 * (its transaction), and the large values of its results.
 */
public class ConnectorManagerImpl {

    /** Connection property naming the time zone of the source's date and time values. */
    public static final String DATA_TIME_ZONE = "timezone"; //$NON-NLS-1$

    final Collection clientConnections = new ArrayList();
    final Connector connector;
    final Map stats = new HashMap();
    final ConnectorStateManager stateManager = new ConnectorStateManager();
    WorkQueue workQueue;

    private final String name;
    private final ConnectorID connectorID;
    private final TimeZone dataTimeZone;
    private final ServerListener listener = new InternalServerListener(this);
    private final Map connections = new HashMap();
    private final Map valueReferences = new HashMap();
    private SourceCapabilities capabilities;
    private boolean running;

    public ConnectorManagerImpl(String sourceName, Properties connectionProperties) {
        this.name = sourceName;
        this.connectorID = new ConnectorID(sourceName);
        this.connector = new JDBCConnector(sourceName, connectionProperties);
        String zone = connectionProperties.getProperty(DATA_TIME_ZONE);
        this.dataTimeZone = zone == null || zone.length() == 0 ? null : TimeZone.getTimeZone(zone);
    }

    public synchronized void start() {
        workQueue = new WorkQueue(name, 4, new ConnectorWorker(this));
        running = true;
    }

    public synchronized void stop() {
        running = false;
        if (workQueue != null) {
            workQueue.shutdown();
        }
        for (Iterator i = new ArrayList(connections.keySet()).iterator(); i.hasNext();) {
            closeConnection((ClientConnection) i.next());
        }
    }

    public String getName() {
        return name;
    }

    public ConnectorID getConnectorID() {
        return connectorID;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /** @return the time zone of the source's values, null when the binding names none */
    public TimeZone getDataTimeZone() {
        return dataTimeZone;
    }

    public Object getAdminStats(Object key) {
        synchronized (stats) {
            return stats.get(key);
        }
    }

    /**
     * Runs an atomic request (execute, or a LOB chunk/length request) through the listener and
     * waits for its answer: the rows of all batches joined, or the failure in getException().
     */
    public ResultsMessage executeRequest(AtomicRequestMessage request) {
        Reply reply = new Reply(request.getClientConnection());
        String key = "ATOMIC_" + request.getRequestID() + '.' + request.getNodeID(); //$NON-NLS-1$
        listener.receive(reply, request, key);
        ResultsMessage result = new ResultsMessage(request, true);
        try {
            ResultsMessage batch;
            do {
                batch = (ResultsMessage) reply.replies.take();
                if (batch.getException() != null || request.getType() != 1) {
                    result = batch;
                } else {
                    result.getResults().addAll(batch.getResults());
                    result.setUpdateResult(batch.isUpdateResult());
                }
            } while (!batch.isLastBatch() && batch.getException() == null);
        } catch (InterruptedException e) {
            result.setException(e);
        }
        if (request.getType() == 1) {
            AtomicRequestMessage destroy = new AtomicRequestMessage(request, null, request.getNodeID());
            destroy.setType(3);
            listener.receive(reply, destroy, key);
        }
        return result;
    }

    /** Cancels a running atomic request at its source. */
    public void cancelRequest(AtomicRequestMessage request) {
        AtomicRequestMessage cancel = new AtomicRequestMessage(request, null, request.getNodeID());
        cancel.setType(2);
        listener.receive(new Reply(request.getClientConnection()), cancel, "ATOMIC_" + request.getRequestID() + '.' + request.getNodeID()); //$NON-NLS-1$
    }

    /** @return the source's capabilities, asked once through the listener and converted */
    public synchronized SourceCapabilities getCapabilities() throws BrabeLiaComponentException {
        if (capabilities == null) {
            try {
                capabilities = ((CapabilitiesMessage) listener.receive(new Reply(null), new CapabilitiesMessage(null, null, null))).getCaps();
            } catch (com.brabelia.common.comm.exception.ApplicationException e) {
                throw new BrabeLiaComponentException(e, e.getMessage());
            }
        }
        return capabilities;
    }

    public void setAutoCommit(ClientConnection client, boolean autoCommit) throws BrabeLiaComponentException {
        try {
            getConnection(client).setAutoCommit(autoCommit);
        } catch (ConnectorException e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        }
    }

    public void commit(ClientConnection client) throws BrabeLiaComponentException {
        try {
            getConnection(client).commit();
        } catch (ConnectorException e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        }
    }

    public void rollback(ClientConnection client) throws BrabeLiaComponentException {
        try {
            getConnection(client).rollback();
        } catch (ConnectorException e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        }
    }

    /** Releases the source connection of a client connection. */
    public void closeConnection(ClientConnection client) {
        Connection conn;
        synchronized (connections) {
            conn = (Connection) connections.remove(client);
        }
        if (conn != null) {
            conn.release();
            listener.connectionRemoved(client);
        }
    }

    /** @return the source connection of a client connection (its transaction), made on first use */
    Connection getConnection(ClientConnection client) throws ConnectorException {
        synchronized (connections) {
            Connection conn = (Connection) connections.get(client);
            if (conn == null) {
                conn = connector.getConnection(new ExecutionContextImpl(null, null, null, null, null, name, false, new AtomicRequestID("", "", name))); //$NON-NLS-1$ //$NON-NLS-2$
                connections.put(client, conn);
                listener.connectionAdded(client);
            }
            return conn;
        }
    }

    ValueID addValueReference(ValueReference reference) {
        ValueID id = new ValueID();
        synchronized (valueReferences) {
            valueReferences.put(id, reference);
        }
        return id;
    }

    ValueReference getValueReference(ValueID id) {
        synchronized (valueReferences) {
            return (ValueReference) valueReferences.get(id);
        }
    }

    void sendFailure(ClientConnection client, ResultsMessage failure, String messageKey) {
        try {
            client.send(failure, messageKey);
        } catch (CommunicationException e) {
            LogManager.logError("CONNECTOR", e, e.getMessage()); //$NON-NLS-1$
        }
    }

    /**
     * The client side of one exchange with the listener: holds the server's client connection
     * (whose source connection runs the request) and collects the answers.
     */
    static class Reply implements ClientConnection {
        final ClientConnection client;
        final BlockingQueue replies = new LinkedBlockingQueue();

        Reply(ClientConnection client) {
            this.client = client;
        }

        public Object getConnectionProperty(String propertyName) {
            return client == null ? null : client.getConnectionProperty(propertyName);
        }

        public void send(Message message, String messageKey) {
            replies.add(message);
        }
    }
}

/*
 * Binds one physical model's JDBC connector to the query server. Callers such as executeRequest
 * and cancelRequest wrap each atomic request in a Reply and pass it to InternalServerListener. The
 * listener tags execute, cancel and destroy messages with this binding's ID and queues them on the
 * work queue built in start, while LOB length and chunk requests are answered inline from stored
 * value references. Answers and failures come back through the Reply's send into its blocking
 * queue, which executeRequest drains. Transactions keep one source connection per client
 * connection in a shared map, made lazily and released by closeConnection or stop.
 */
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
import com.brabelia.common.application.exception.ApplicationLifecycleException;
import com.brabelia.common.comm.api.ClientConnection;
import com.brabelia.common.comm.api.Message;
import com.brabelia.common.comm.api.ServerListener;
import com.brabelia.common.comm.exception.ApplicationException;
import com.brabelia.common.comm.exception.CommunicationException;
import com.brabelia.common.log.LogManager;
import com.brabelia.common.queue.QueueSuspendedException;
import com.brabelia.data.api.Connection;
import com.brabelia.data.api.Connector;
import com.brabelia.data.api.ConnectorCapabilities;
import com.brabelia.data.api.SecurityContext;
import com.brabelia.data.api.ValueChunk;
import com.brabelia.data.api.ValueReference;
import com.brabelia.data.exception.ConnectorException;
import com.brabelia.data.jdbc.JDBCConnector;
import com.brabelia.dqp.DQPPlugin;
import com.brabelia.dqp.internal.cache.connector.CacheConnector;
import com.brabelia.dqp.internal.datamgr.CapabilitiesConverter;
import com.brabelia.dqp.internal.datamgr.ConnectorID;
import com.brabelia.dqp.internal.process.WorkQueue;
import com.brabelia.dqp.message.AdminRequestMessage;
import com.brabelia.dqp.message.AdminResultsMessage;
import com.brabelia.dqp.message.AtomicRequestMessage;
import com.brabelia.dqp.message.CapabilitiesMessage;
import com.brabelia.dqp.message.DQPInboundMessage;
import com.brabelia.dqp.message.RequestMessage;
import com.brabelia.dqp.message.ResultsMessage;
import com.brabelia.internal.core.text.MessageFormat;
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

    /**
     * Client connections that currently hold a source connection; only the listener's
     * connectionAdded and connectionRemoved change it, each locking on this collection itself.
     */
    final Collection clientConnections = new ArrayList();
    final Connector connector;
    /**
     * Admin statistics by key, read under the map's own monitor, as getAdminStats does.
     */
    final Map stats = new HashMap();
    /**
     * Holds the state of execute requests; cancel and destroy messages are queued only while it
     * reports the request active.
     */
    final ConnectorStateManager stateManager = new ConnectorStateManager();
    /**
     * Null until start runs; stop checks for null, so calling stop first only closes connections.
     */
    WorkQueue workQueue;

    private final String name;
    private final ConnectorID connectorID;
    private final TimeZone dataTimeZone;
    /**
     * Built from this instance during construction; it reaches back into connector, stats,
     * stateManager, workQueue and clientConnections, which is why those fields are
     * package-private.
     */
    private final ServerListener listener = new InternalServerListener(this);
    /**
     * Maps each ClientConnection to its source Connection, guarded by the map's own monitor rather
     * than by this object.
     */
    private final Map connections = new HashMap();
    /**
     * Large result values, each under its own fresh ValueID, looked up by LOB length and chunk
     * requests.
     */
    private final Map valueReferences = new HashMap();
    /**
     * Set by the first successful capabilities request; stays null after a failure, so the next
     * call asks again.
     */
    private SourceCapabilities capabilities;
    /**
     * Read and written only in synchronized methods, so the listener sees the effect of start and
     * stop through isRunning.
     */
    private boolean running;

    /**
     * The source name plays three roles: this binding's name, its ConnectorID and the JDBC
     * connector's model name.
     */
    public ConnectorManagerImpl(String sourceName, Properties connectionProperties) {
        this.name = sourceName;
        this.connectorID = new ConnectorID(sourceName);
        this.connector = new JDBCConnector(sourceName, connectionProperties);
        String zone = connectionProperties.getProperty(DATA_TIME_ZONE);
        // An absent or empty property gives null; any other text goes to TimeZone.getTimeZone,
        // which returns GMT for an ID it does not recognize.
        this.dataTimeZone = zone == null || zone.length() == 0 ? null : TimeZone.getTimeZone(zone);
    }

    public synchronized void start() {
        // The worker receives this manager, so queued requests can reach its connections, state
        // manager and value references.
        workQueue = new WorkQueue(name, 4, new ConnectorWorker(this));
        // Set after the queue is assigned, inside the same lock, so any request accepted because
        // isRunning returned true finds workQueue non-null.
        running = true;
    }

    public synchronized void stop() {
        // Cleared before the queue shuts down, so the listener refuses new execute and cancel
        // messages instead of queueing them.
        running = false;
        if (workQueue != null) {
            workQueue.shutdown();
        }
        // Iterates over a copy of the keys because closeConnection removes each entry from
        // connections while the loop runs.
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
        // The Reply carries the caller's client connection, and its queue collects every answer
        // and failure for this exchange.
        Reply reply = new Reply(request.getClientConnection());
        // Execute, destroy and cancel messages for the same request share this key, built from the
        // request ID and the node ID.
        String key = "ATOMIC_" + request.getRequestID() + '.' + request.getNodeID(); //$NON-NLS-1$
        // Returns without waiting: an execute is only registered and queued, so rows arrive later
        // on reply.replies; failures found while accepting the message land there too, through
        // sendFailure.
        listener.receive(reply, request, key);
        // Accumulator for the rows of an execute; replaced outright by a failing batch or by the
        // single answer to any other request type.
        ResultsMessage result = new ResultsMessage(request, true);
        try {
            ResultsMessage batch;
            // take blocks with no timeout, so the loop ends only when a batch is marked last,
            // carries an exception, or the thread is interrupted.
            do {
                batch = (ResultsMessage) reply.replies.take();
                // Type 1 is execute. A failing batch, or any answer to another type such as a LOB
                // length probe, is returned as it stands; otherwise rows are appended. Example:
                // execute batches of 3 and 2 rows, the second marked last, give one result of 5
                // rows with the second batch's update flag.
                if (batch.getException() != null || request.getType() != 1) {
                    result = batch;
                } else {
                    result.getResults().addAll(batch.getResults());
                    result.setUpdateResult(batch.isUpdateResult());
                }
            } while (!batch.isLastBatch() && batch.getException() == null);
        } catch (InterruptedException e) {
            // The interrupt is reported as the result's exception, possibly after some rows were
            // already joined.
            result.setException(e);
        }
        // Only executes create request state, so only they are followed by a destroy (type 3)
        // under the same key; its answer, if any, stays on the reply queue unread.
        if (request.getType() == 1) {
            AtomicRequestMessage destroy = new AtomicRequestMessage(request, null, request.getNodeID());
            destroy.setType(3);
            listener.receive(reply, destroy, key);
        }
        return result;
    }

    /** Cancels a running atomic request at its source. */
    public void cancelRequest(AtomicRequestMessage request) {
        // Type 2 marks a cancel; the listener queues it only if the request is still active, and
        // any failure goes to a new Reply whose queue nobody reads.
        AtomicRequestMessage cancel = new AtomicRequestMessage(request, null, request.getNodeID());
        cancel.setType(2);
        listener.receive(new Reply(request.getClientConnection()), cancel, "ATOMIC_" + request.getRequestID() + '.' + request.getNodeID()); //$NON-NLS-1$
    }

    /** @return the source's capabilities, asked once through the listener and converted */
    public synchronized SourceCapabilities getCapabilities() throws BrabeLiaComponentException {
        // The method lock makes concurrent first callers send a single capabilities request.
        if (capabilities == null) {
            try {
                // The two-argument receive is the synchronous path: it opens a throwaway source
                // connection, asks it for capabilities and converts them; with a Reply over null,
                // connection properties read as null.
                capabilities = ((CapabilitiesMessage) listener.receive(new Reply(null), new CapabilitiesMessage(null, null, null))).getCaps();
            } catch (ApplicationException e) {
                throw new BrabeLiaComponentException(e, e.getMessage());
            }
        }
        return capabilities;
    }

    /**
     * Uses this client's own source connection, opening it on first use, so the setting affects
     * only that client's transaction.
     */
    public void setAutoCommit(ClientConnection client, boolean autoCommit) throws BrabeLiaComponentException {
        try {
            getConnection(client).setAutoCommit(autoCommit);
        } catch (ConnectorException e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        }
    }

    /**
     * Commits only the work done on this client's source connection; a client with none gets a new
     * connection first.
     */
    public void commit(ClientConnection client) throws BrabeLiaComponentException {
        try {
            getConnection(client).commit();
        } catch (ConnectorException e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        }
    }

    /**
     * Rolls back only this client's source connection; connector failures are rethrown as
     * component exceptions, as in commit.
     */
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
        // Removal is under the map lock, but release and listener notification run outside it, so
        // a slow release does not block getConnection for other clients.
        synchronized (connections) {
            conn = (Connection) connections.remove(client);
        }
        // A client with no connection, or one already closed, makes this a no-op.
        if (conn != null) {
            conn.release();
            listener.connectionRemoved(client);
        }
    }

    /** @return the source connection of a client connection (its transaction), made on first use */
    Connection getConnection(ClientConnection client) throws ConnectorException {
        // The whole lookup-then-create runs under the lock, so two threads for one client cannot
        // open two connections.
        synchronized (connections) {
            Connection conn = (Connection) connections.get(client);
            if (conn == null) {
                // The context carries only this binding's name and an atomic ID with empty request
                // and node parts; JDBCConnector.getConnection ignores it and just loads the
                // configured driver class before building the connection.
                conn = connector.getConnection(new ExecutionContextImpl(null, null, null, null, null, name, false, new AtomicRequestID("", "", name))); //$NON-NLS-1$ //$NON-NLS-2$
                connections.put(client, conn);
                // Keeps clientConnections in step with the map: each client holding a connection
                // is registered once, on creation.
                listener.connectionAdded(client);
            }
            return conn;
        }
    }

    ValueID addValueReference(ValueReference reference) {
        // Each call makes a new ValueID, so storing the same reference twice yields two IDs.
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

    /**
     * Send errors are logged and swallowed, so the asynchronous receive never throws for a failure
     * it cannot deliver.
     */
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
        /**
         * Null for the capabilities exchange made by getCapabilities.
         */
        final ClientConnection client;
        /**
         * Unbounded, so send never blocks the thread that answers.
         */
        final BlockingQueue replies = new LinkedBlockingQueue();

        Reply(ClientConnection client) {
            this.client = client;
        }

        /**
         * The null check lets the logging in receive read connectionID from a Reply that has no
         * client.
         */
        public Object getConnectionProperty(String propertyName) {
            return client == null ? null : client.getConnectionProperty(propertyName);
        }

        /**
         * The message key is dropped; answers of every kind share one queue in arrival order.
         */
        public void send(Message message, String messageKey) {
            replies.add(message);
        }
    }

    /**
     * Class which listens to all requests coming in to the connector
     */
    static class InternalServerListener implements ServerListener {
        private final ConnectorManagerImpl connectorManager;
    	/**
    	 * @param connectorManager the owning connector manager
    	 */
    	InternalServerListener(ConnectorManagerImpl connectorManager) {
            this.connectorManager = connectorManager;
    	}

    	public void connectionAdded(ClientConnection connection) {
            // The collection's own monitor guards it, separate from the connections map.
            synchronized(this.connectorManager.clientConnections) {
                this.connectorManager.clientConnections.add(connection);
            }
    	}

    	public void connectionRemoved(ClientConnection connection) {
            synchronized(this.connectorManager.clientConnections) {
                this.connectorManager.clientConnections.remove(connection);
            }
    	}

    	/** 
    	 * Handles synchronous capabilities and admin requests.
    	 */
    	public Message receive(ClientConnection clientIdentifier,
    						   Message message)
    		throws ApplicationException {

    		// Cast before the switch; a message that is not a DQPInboundMessage fails here with a
    		// ClassCastException.
    		DQPInboundMessage incomingMessage = (DQPInboundMessage) message;
            if (DQPPlugin.DEBUG){
    			// Logged only while DQPPlugin.DEBUG is set.
    			Object[] params = new Object[] {clientIdentifier.getConnectionProperty("connectionID"), message}; //$NON-NLS-1$
    			LogManager.logInfo( "CONNECTOR", MessageFormat.format("ConnectorManagerImpl.receive (synch) - clientIdentifier: {0} Message: {1}", params)); //$NON-NLS-1$ //$NON-NLS-2$
    		}

            Message rtn = null;

            switch (incomingMessage.getMessageType()) {
    			case 9 : // capabilities request
                    CapabilitiesMessage capMsg = (CapabilitiesMessage)message;

                    // Talk to connector and get capabilities
                    Connection conn = null;
                    try {
                        // Empty IDs, since the capabilities connection serves no particular
                        // request.
                        AtomicRequestID atomicID = new AtomicRequestID("", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        SecurityContext context = new ExecutionContextImpl(capMsg.getVdbName(), capMsg.getVdbVersion(), capMsg.getUserName(), capMsg.getTrustedPayload(), capMsg.getExecutionPayload(), "", false, atomicID); //$NON-NLS-1$
                        Thread currentThread = Thread.currentThread();
                        // Saved so the finally can restore the caller's context loader even when
                        // getConnection or getCapabilities fails.
                        ClassLoader threadContextLoader = currentThread.getContextClassLoader();                    

                        try {
                            // Makes the connector's own class loader the context loader while the
                            // connection is built and its capabilities are read.
                            currentThread.setContextClassLoader(this.connectorManager.connector.getClass().getClassLoader());
                            conn = this.connectorManager.connector.getConnection(context);

                            // Get the capabilities from the data source
                            ConnectorCapabilities caps = conn.getCapabilities();

                            // Send the capabilities back
                            CapabilitiesMessage retMsg = new CapabilitiesMessage();
                            retMsg.setCaps(CapabilitiesConverter.convertCapabilities(caps, this.connectorManager.getName()));
                            rtn = retMsg;
                        } finally {
                            currentThread.setContextClassLoader(threadContextLoader);
                        }
                    } catch (ConnectorException e) {
    					// A ConnectorException from opening the connection or reading capabilities
    					// is logged and rethrown as an ApplicationException, which getCapabilities
    					// wraps again.
    					Object[] params = new Object[] {capMsg};
    					String msgText = DQPPlugin.Util.getString("ConnectorStateManager.Unable_to_create_connection_for_request", params);    //$NON-NLS-1$
    					ApplicationException ce = new ApplicationException(e, msgText);
    					LogManager.logError( "CONNECTOR", ce, ce.getMessage()); //$NON-NLS-1$
    					throw ce;
                    } finally {
                        // The connection exists only to read capabilities, so it is released on
                        // success and failure alike.
                        if (conn != null) {
                            conn.release();
                        }
                    }

                    break;

    			case 10 : // admin request
                    AdminRequestMessage adminReq = (AdminRequestMessage) incomingMessage;
                    // Admin requests are answered on the caller's thread; any request type other
                    // than the three below leaves rtn null, so null is returned.
                    switch (adminReq.getRequestType()) {
    					case 2 : // list stats
                            // Passes the stats map itself, unlike the single lookup below, which
                            // holds the stats lock.
                            rtn = new AdminResultsMessage(this.connectorManager.stats);
                            break;

    					case 3 : // request stats
                            // Looks up one entry by the message parameter; an unknown key gives a
                            // result wrapping null.
                            rtn = new AdminResultsMessage(this.connectorManager.getAdminStats(adminReq.getMsgParam()));
                            break;

    					case 6 : // clear cache
                            // Clears only when the connector implements CacheConnector; otherwise
                            // the request does nothing and returns null.
                            if (this.connectorManager.connector instanceof CacheConnector) {
                                ((CacheConnector)this.connectorManager.connector).getCache().clear();
    						}
                            break;
                    }
                    break;
    			default :
    				// An unexpected message kind is logged and thrown, whereas the asynchronous
    				// path sends such failures back instead.
    				Object[] params = new Object[] {this.connectorManager.getConnectorID(), incomingMessage.getRequestID(), incomingMessage.getClass()};
    				String msgText = DQPPlugin.Util.getString("ConnectorManagerImpl.ConnectorManager_{0}_recieved_message_{1}_of_unexpected_type", params); //$NON-NLS-1$
    				ConnectorException e = new ConnectorException(msgText);
    				LogManager.logError("CONNECTOR", e, msgText); //$NON-NLS-1$
                    throw new ApplicationException(msgText);
    		}

    		return rtn;
    	}

    	/** 
    	 * Handles asynchronous atomic requests; failures are sent back to the client.
    	 */
    	public void receive(ClientConnection clientIdentifier,
    						Message message,
    						String messageKey) {

            ResultsMessage failureMsg = null;
            // A null message has no request ID to answer, so the failure goes back as a bare
            // ResultsMessage.
            if (message == null) {
    			Object[] params = new Object[] {this.connectorManager.getConnectorID()};
    			String msgText = DQPPlugin.Util.getString("ConnectorManagerImpl.ConnectorManager_received_null_message", params); //$NON-NLS-1$
    			ConnectorException e = new ConnectorException(msgText);
    			LogManager.logError("CONNECTOR", e, msgText); //$NON-NLS-1$

    			failureMsg = new ResultsMessage();
    			failureMsg.setException(e);
                this.connectorManager.sendFailure(clientIdentifier, failureMsg, messageKey);
                return;
            }

    		DQPInboundMessage incomingMessage = (DQPInboundMessage) message;
            // Detail logging at level 5 is built only when that level is recorded.
            if (LogManager.isMessageToBeRecorded("CONNECTOR", 5)){ //$NON-NLS-1$
    			Object[] params = new Object[] {clientIdentifier.getConnectionProperty("connectionID"), incomingMessage}; //$NON-NLS-1$
    			LogManager.logDetail( "CONNECTOR", MessageFormat.format("ConnectorManagerImpl.receive (asynch) - clientIdentifier: {0} Message: {1}", params)); //$NON-NLS-1$ //$NON-NLS-2$
            }
    		switch (incomingMessage.getMessageType()) {
    			case 1 : // atomic request
    				AtomicRequestMessage requestMsg = (AtomicRequestMessage) incomingMessage;
    				switch (requestMsg.getType()) {
    					case 1 : // execute
    						// Stamps the start time and binds the message to this connector, the
    						// caller's Reply and the key, so later answers return through that
    						// Reply.
    						requestMsg.markProcessingStart(); // Put the AtomicRequest time marker in
    						requestMsg.setConnectorID(this.connectorManager.getConnectorID());
    						requestMsg.setClientConnection(clientIdentifier);
    						requestMsg.setMessageKey(messageKey);

    						if (this.connectorManager.isRunning()) {
    							try {
                                    // On failure the break leaves the inner switch before addWork,
                                    // so a request without state is never queued.
                                    this.connectorManager.stateManager.createAndAddRequestState(requestMsg);
    							} catch (ConnectorException e) {
    								Object[] params = new Object[] {requestMsg.getRequestID(), this.connectorManager.getConnectorID()};
    								LogManager.logError( "CONNECTOR", e, DQPPlugin.Util.getString("ConnectorManagerImpl.Error_creating_connector_request_{0}_state_for_connector_{1}", params)); //$NON-NLS-1$ //$NON-NLS-2$
    								failureMsg = new ResultsMessage(requestMsg, true);
    								failureMsg.setException(e);
    								break;
    							}

    							try {
                                    // A suspended queue turns into a failure message, though the
                                    // request state was already created.
                                    this.connectorManager.workQueue.addWork(requestMsg);
    							} catch (QueueSuspendedException e) {
    								Object[] params = new Object[] {requestMsg.getRequestID(), this.connectorManager.getConnectorID()};
    								LogManager.logError( "CONNECTOR", e, DQPPlugin.Util.getString("ConnectorManagerImpl.Error_enqueuing_request_in_ConnectorManager", params));										 //$NON-NLS-1$ //$NON-NLS-2$

    								failureMsg = new ResultsMessage(requestMsg, true);
    								failureMsg.setException(e);
    							}

    						} else {
    							// Not running, because start has not run or stop has: the execute
    							// is refused with a shutting-down failure.
    							Object[] params = new Object[] {requestMsg.getRequestID(), this.connectorManager.getConnectorID()};
    							String msgText = DQPPlugin.Util.getString("ConnectorManagerImpl.Unable_to_service_request_{0}_in_connector_{1}_-_Shutting_down", params); //$NON-NLS-1$
    							ApplicationLifecycleException e = new ApplicationLifecycleException(msgText);
    							LogManager.logError("CONNECTOR", e, msgText); //$NON-NLS-1$

    							failureMsg = new ResultsMessage(requestMsg, true);
    							failureMsg.setException(e);
    						}
    						break;

    					 case 2 : // cancel
    						requestMsg.setConnectorID(this.connectorManager.getConnectorID());
    						requestMsg.setClientConnection(clientIdentifier);
    						requestMsg.setMessageKey(messageKey);

    						if (this.connectorManager.isRunning()) {
                                // An inactive request, already finished or never registered, is
                                // dropped with no answer at all.
                                if (this.connectorManager.stateManager.isActive(requestMsg)) {
    								try {
                                        this.connectorManager.workQueue.addWork(requestMsg);
    								} catch (QueueSuspendedException e) {
    									Object[] params = new Object[] {requestMsg.getRequestID(), this.connectorManager.getConnectorID()};
    									LogManager.logError( "CONNECTOR", e, DQPPlugin.Util.getString("ConnectorManagerImpl.Error_enqueuing_request_in_ConnectorManager", params));										 //$NON-NLS-1$ //$NON-NLS-2$

    									failureMsg = new ResultsMessage(requestMsg, true);
    									failureMsg.setException(e);
    								}
    							}
    						} else {
    							Object[] params = new Object[] {requestMsg.getRequestID(), this.connectorManager.getConnectorID()};
    							String msgText = DQPPlugin.Util.getString("ConnectorManagerImpl.Unable_to_service_request_{0}_in_connector_{1}_-_Shutting_down", params); //$NON-NLS-1$
    							ApplicationLifecycleException e = new ApplicationLifecycleException(msgText);
    							LogManager.logError("CONNECTOR", e, msgText); //$NON-NLS-1$

    							failureMsg = new ResultsMessage(requestMsg, true);
    							failureMsg.setException(e);
    						}
    						break;

    					 case 3 : // destroy
    						 // Destroys never set failureMsg, so every problem here is only
    						 // logged; executeRequest does not wait for destroy answers.
    						 if (this.connectorManager.isRunning()) {
                                 if (this.connectorManager.stateManager.isActive(requestMsg)) {
    								try {
                                        this.connectorManager.workQueue.addWork(requestMsg);
    								} catch (QueueSuspendedException e) {
    									Object[] params = new Object[] {requestMsg.getRequestID(), this.connectorManager.getConnectorID()};
    									LogManager.logError( "CONNECTOR", e, DQPPlugin.Util.getString("ConnectorManagerImpl.Error_enqueuing_request_in_ConnectorManager", params)); //$NON-NLS-1$ //$NON-NLS-2$
    								}
    							}
    						 } else {
    							Object[] params = new Object[] {requestMsg.getRequestID(), this.connectorManager.getConnectorID()};
    							String msgText = DQPPlugin.Util.getString("ConnectorManagerImpl.Unable_to_service_request_{0}_in_connector_{1}_-_Shutting_down", params); //$NON-NLS-1$
    							ApplicationLifecycleException e = new ApplicationLifecycleException(msgText);
    							LogManager.logError("CONNECTOR", e, msgText); //$NON-NLS-1$

    						 }
    						break;
    					 // LOB requests skip the work queue and are answered on the caller's
    					 // thread.
    					 case 4 : // more (LOB chunk request)
    						requestMsg.setConnectorID(this.connectorManager.getConnectorID());
    						requestMsg.setClientConnection(clientIdentifier);
    						requestMsg.setMessageKey(messageKey);

    						// Looked up by the message's ValueID among the references stored
    						// through addValueReference.
    						ValueReference valueRef = this.connectorManager.getValueReference(requestMsg.getValueID());

    						requestMsg.setValueID(requestMsg.getValueID());
    						requestMsg.setLobRequest(true);							

    						ResultsMessage response = new ResultsMessage(requestMsg, true);

    						try {
    							// Start 0 with chunk size 0 is the length probe: a value whose
    							// size is 10000 is answered with stream length 10000 and no chunk.
    							// Any other pair, say start 4096 and size 4096, returns the chunk
    							// createChunk builds from those two numbers.
    							if(requestMsg.getStartPosition() == 0 && requestMsg.getChunkSize() == 0) {
    								response.setStreamLength(valueRef.getSize());
    								requestMsg.getClientConnection().send(response, messageKey);
    							} else {
    								try {

    									ValueChunk chunk = valueRef.createChunk(requestMsg.getStartPosition(),requestMsg.getChunkSize());

    									response.setValueChunk(chunk);

    									requestMsg.getClientConnection().send(response, messageKey);

    								} catch (ConnectorException se) {
    									// Only chunk creation failures are caught here; a send
    									// failure in either branch falls through to the outer
    									// handler.
    									Object[] params = new Object[] {requestMsg.getRequestID().getConnectionID()};
    									String msgText = DQPPlugin.Util.getString("ConnectorWorker.Error_communicating_results_to_client", params); //$NON-NLS-1$
    									LogManager.logError("CONNECTOR", se, msgText); //$NON-NLS-1$

    									failureMsg = new ResultsMessage(requestMsg, true);
    									failureMsg.setException(se);
    								}
    							}
    						} catch (CommunicationException e) {
    							// Both the length and chunk branches send through the Reply bound
    							// above, so this catch covers a failed send in either.
    							Object[] params = new Object[] {requestMsg.getRequestID().getConnectionID()};
    							String msgText = DQPPlugin.Util.getString("ConnectorWorker.Error_communicating_results_to_client", params); //$NON-NLS-1$
    							LogManager.logError("CONNECTOR", e, msgText); //$NON-NLS-1$

    							failureMsg = new ResultsMessage(requestMsg, true);
    							failureMsg.setException(e);
    						}
    						break;
    				 	 default :
                            {
    						 	// An unknown atomic request type; the failure is tied to the
    						 	// message itself when it is a RequestMessage, else to a new one
    						 	// carrying only its request ID.
    						 	Object[] params = new Object[] {new Integer(requestMsg.getType()), incomingMessage.getRequestID(), this.connectorManager.getConnectorID()};
    							String msg = DQPPlugin.Util.getString("ConnectorManagerImpl.Unknown_incoming_request_type_for_request_in_ConnectorManager", params); //$NON-NLS-1$
    							ConnectorException e = new ConnectorException(msg);
    							LogManager.logError("CONNECTOR", e, msg); //$NON-NLS-1$

    							if (incomingMessage instanceof RequestMessage) {
    								failureMsg = new ResultsMessage((RequestMessage) incomingMessage, true);
    							} else {
                                    RequestMessage errorRequest = new RequestMessage();
    								errorRequest.setRequestID(incomingMessage.getRequestID());
    								failureMsg = new ResultsMessage(errorRequest, true);
    							}							
    							failureMsg.setException(e);

    						}
    				}
    				break;
    			default :
                    {
    				// An unknown message kind here is answered with a bare failure rather than
    				// thrown, as the synchronous path does.
    				Object[] params = new Object[] {this.connectorManager.getConnectorID(), incomingMessage.getRequestID(), incomingMessage.getClass()};
    				String msgText = DQPPlugin.Util.getString("ConnectorManagerImpl.ConnectorManager_{0}_recieved_message_{1}_of_unexpected_type", params); //$NON-NLS-1$
    				ConnectorException e = new ConnectorException(msgText);
    				LogManager.logError("CONNECTOR", e, msgText); //$NON-NLS-1$
    				failureMsg = new ResultsMessage();
    				failureMsg.setException(e);
                    }
    		}
    		// Every refused or failed message, other than a destroy, reaches the caller's Reply
    		// through sendFailure; accepted work and answered LOB requests leave failureMsg null.
    		if (failureMsg != null) {
                this.connectorManager.sendFailure(clientIdentifier, failureMsg, messageKey);
    		}
    	}

    }
}

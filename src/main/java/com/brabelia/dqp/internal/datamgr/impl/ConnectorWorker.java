/*
 * Carries out the atomic requests a connector manager queues for its source, on a worker of its
 * work queue. Each request is one of three kinds. Execution runs the command on the client's
 * source connection, registers the execution with the manager's state manager and sends every row
 * in batches. Cancel and close look that execution up again through the state manager. Any failure
 * is logged and sent to the client as a final, failed result.
 */
package com.brabelia.dqp.internal.datamgr.impl;

import java.sql.Blob;
import java.sql.Clob;
import java.util.Iterator;
import java.util.List;

import com.brabelia.common.log.LogManager;
import com.brabelia.data.api.Execution;
import com.brabelia.dqp.DQPPlugin;
import com.brabelia.dqp.internal.process.TimeZoneVisitor;
import com.brabelia.dqp.internal.process.WorkQueue;
import com.brabelia.dqp.message.AtomicRequestMessage;
import com.brabelia.dqp.message.ResultsMessage;
import com.brabelia.query.sql.lang.Command;

/**
 * Runs the atomic requests queued by {@link ConnectorManagerImpl.InternalServerListener}: executes a command on the
 * client's source connection and sends its rows in batches of the fetch size, cancels or closes it.
 */
class ConnectorWorker implements WorkQueue.Worker {

    private final ConnectorManagerImpl manager;

    ConnectorWorker(ConnectorManagerImpl manager) {
        this.manager = manager;
    }

    public void process(Object work) {
        AtomicRequestMessage request = (AtomicRequestMessage) work;
        // The request's client connection is the manager's Reply: it names the client whose source
        // connection runs the command, and it receives each batch.
        ConnectorManagerImpl.Reply reply = (ConnectorManagerImpl.Reply) request.getClientConnection();
        try {
            switch (request.getType()) {
                case 1 :
                    // the plan may send its command again: shift a copy into the data time zone
                    Command command = (Command) request.getCommand().clone();
                    if (manager.getDataTimeZone() != null) {
                        TimeZoneVisitor.modifyTimeZones(manager.getDataTimeZone(), command);
                    }
                    Execution execution = manager.getConnection(reply.client).execute(command);
                    // Registered before any row is fetched so the cancel and close branches can
                    // find this execution by its request.
                    manager.stateManager.setExecution(request, execution);
                    // A fetch size of zero or less becomes 1; with 0 the test rows.size() <
                    // fetchSize could never hold and the loop would not end.
                    int fetchSize = Math.max(1, request.getFetchSize());
                    boolean last;
                    do {
                        List rows = execution.nextBatch(fetchSize);
                        // A short batch marks the end: with fetch size 100 and 250 rows the
                        // batches are 100, 100 and 50, the last one flagged final; with 200 rows a
                        // third, empty batch is sent as the final one.
                        last = rows.size() < fetchSize;
                        replaceLobs(rows);
                        ResultsMessage batch = new ResultsMessage(request, last);
                        batch.setResults(rows);
                        // Any command other than a query is flagged as an update result.
                        batch.setUpdateResult(command.getType() != Command.TYPE_QUERY);
                        reply.send(batch, request.getMessageKey());
                    } while (!last);
                    count("executed"); //$NON-NLS-1$
                    break;
                case 2 :
                    Execution running = manager.stateManager.getExecution(request);
                    if (running != null) {
                        running.cancel();
                    }
                    break;
                case 3 :
                    // Removing the state hands back the execution so it is closed here; null means
                    // none was registered and nothing is closed.
                    Execution done = manager.stateManager.removeRequestState(request);
                    if (done != null) {
                        done.close();
                    }
                    break;
            }
        } catch (Exception e) {
            // Batches sent before the failure stay sent; the failure goes out as one more message,
            // final and carrying the exception.
            LogManager.logError("CONNECTOR", e, DQPPlugin.Util.getString("ConnectorWorker.Error_processing_request", request, manager.getConnectorID())); //$NON-NLS-1$ //$NON-NLS-2$
            ResultsMessage failure = new ResultsMessage(request, true);
            failure.setException(e);
            manager.sendFailure(reply, failure, request.getMessageKey());
        }
    }

    /** Reads each CLOB/BLOB value whole while the source's result is open; the row keeps its ValueID. */
    private void replaceLobs(List rows) throws Exception {
        for (Iterator i = rows.iterator(); i.hasNext();) {
            List row = (List) i.next();
            for (int c = 0; c < row.size(); c++) {
                if (row.get(c) instanceof Clob || row.get(c) instanceof Blob) {
                    // Rows are changed in place, so the batch lists must be mutable; a LOB that
                    // fails to read throws out of process into its failure reply.
                    row.set(c, manager.addValueReference(new LobValueReference(row.get(c))));
                }
            }
        }
    }

    private void count(String key) {
        // The stats map is reached through the shared manager, so the read and the write happen
        // under its lock; a key's first count stores 1.
        synchronized (manager.stats) {
            Integer n = (Integer) manager.stats.get(key);
            manager.stats.put(key, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
        }
    }
}

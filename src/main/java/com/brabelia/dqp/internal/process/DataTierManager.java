/*
 * Serves the query processor's source reads for one client request. Each registered command is
 * checked against the request's cancelled flag, routed by its upper-cased model name to a
 * connector manager, and sent as an atomic request recorded with the request manager, which is how
 * DQPCore's cancelRequest later reaches it. Rows come back whole and are returned as an in-memory
 * tuple source. Every ValueID found in them is mapped to its manager in the core's lobManagers,
 * for the LOB requests that follow.
 */
package com.brabelia.dqp.internal.process;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.common.buffer.BufferManagerImpl;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.dqp.DQPPlugin;
import com.brabelia.dqp.internal.datamgr.impl.ConnectorManagerImpl;
import com.brabelia.dqp.message.AtomicRequestMessage;
import com.brabelia.dqp.message.RequestMessage;
import com.brabelia.dqp.message.ResultsMessage;
import com.brabelia.query.lob.ValueID;
import com.brabelia.query.processor.ProcessorDataManager;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.CompoundCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Hands the commands of a request's plan to the connector managers of their models, as atomic
 * requests recorded with the {@link RequestManager}, and gives back their rows.
 */
public class DataTierManager implements ProcessorDataManager {

    private final DQPCore core;
    private final RequestMessage request;
    private final Map managers;

    /** @param managers the connector managers by the names of their models in upper case */
    public DataTierManager(DQPCore core, RequestMessage request, Map managers) {
        this.core = core;
        this.request = request;
        this.managers = managers;
    }

    public TupleSource registerRequest(Object processorID, Object command, String modelName, int nodeID) throws BrabeLiaComponentException {
        RequestManager requestManager = core.getRequestManager();
        // The cancel check runs once per registration, before any command of the batch is sent.
        if (requestManager.isRequestCancelled(request.getRequestID())) {
            throw new BrabeLiaComponentException(DQPPlugin.Util.getString("DQPCore.cancelled", request.getRequestID())); //$NON-NLS-1$
        }
        // The keys include the "model:source" ones that MultiSourceModifier adds, so an access
        // node renamed to such a key reaches that source's manager.
        ConnectorManagerImpl manager = (ConnectorManagerImpl) managers.get(modelName.toUpperCase());
        if (manager == null) {
            throw new BrabeLiaComponentException(DQPPlugin.Util.getString("DQPCore.no_source", modelName)); //$NON-NLS-1$
        }
        // A CompoundCriteria stands for a batch: each of its criteria is run as a command of its
        // own, and their rows are concatenated in order.
        List batch = command instanceof CompoundCriteria ? ((CompoundCriteria) command).getCriteria() : Collections.singletonList(command);
        List rows = new ArrayList();
        for (Iterator iter = batch.iterator(); iter.hasNext();) {
            AtomicRequestMessage atomic = new AtomicRequestMessage(request, (Command) iter.next(), nodeID);
            // Recorded before execution so that a cancel issued meanwhile can find this atomic
            // request.
            requestManager.addConnectorInfo(request.getRequestID(), new ConnectorRequestInfo(manager.getConnectorID(), atomic));
            ResultsMessage results = manager.executeRequest(atomic);
            if (results.getException() != null) {
                // The first failed command ends the registration; the rows gathered so far are
                // dropped.
                throw new BrabeLiaComponentException(results.getException(), results.getException().getMessage());
            }
            for (Iterator r = results.getResults().iterator(); r.hasNext();) {
                List row = (List) r.next();
                for (Iterator values = row.iterator(); values.hasNext();) {
                    Object value = values.next();
                    if (value instanceof ValueID) {
                        core.lobManagers.put(value, manager);
                    }
                }
                rows.add(row);
            }
        }
        // Column symbols are given only for a single command; a batch of several commands gets
        // none.
        return new BufferManagerImpl.ListTupleSource(batch.size() == 1 ? ((Command) batch.get(0)).getProjectedSymbols() : null, rows);
    }
}

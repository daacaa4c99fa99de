package com.brabelia.dqp.internal.process;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.dqp.DQPPlugin;
import com.brabelia.dqp.internal.datamgr.impl.ConnectorManagerImpl;
import com.brabelia.query.optimizer.capabilities.CapabilitiesFinder;
import com.brabelia.query.optimizer.capabilities.SourceCapabilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the connector manager of a model's source for its capabilities (once per model).
 */
public class ConnectorCapabilitiesFinder implements CapabilitiesFinder {

    private final Map managers;
    private final Map capabilities = new HashMap();

    /** @param managers the connector managers by the names of their models in upper case */
    public ConnectorCapabilitiesFinder(Map managers) {
        this.managers = managers;
    }

    public SourceCapabilities findCapabilities(String modelName) throws BrabeLiaComponentException {
        SourceCapabilities caps = (SourceCapabilities) capabilities.get(modelName);
        if (caps == null) {
            ConnectorManagerImpl manager = (ConnectorManagerImpl) managers.get(modelName.toUpperCase());
            if (manager == null) {
                throw new BrabeLiaComponentException(DQPPlugin.Util.getString("DQPCore.no_source", modelName)); //$NON-NLS-1$
            }
            caps = manager.getCapabilities();
            capabilities.put(modelName, caps);
        }
        return caps;
    }
}

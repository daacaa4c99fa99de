package com.brabelia.dqp.internal.datamgr;

import java.io.Serializable;

/**
 * Names a connector manager: the name of the physical model (source) it serves.
 */
public class ConnectorID implements Serializable {

    private final String id;

    public ConnectorID(String id) {
        this.id = id;
    }

    public boolean equals(Object obj) {
        return obj instanceof ConnectorID && ((ConnectorID) obj).id.equals(id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}

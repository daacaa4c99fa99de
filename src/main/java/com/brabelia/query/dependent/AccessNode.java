package com.brabelia.query.dependent;

import java.util.Map;

/**
 * Access to a source: sends its command and returns the rows, or, without a command, returns
 * those of its child (the dependent access node below it).
 */
public class AccessNode extends RelationalNode {

    /** 0: as planned; 1: a node was inserted below it while running. */
    private short state;

    public AccessNode(int nodeID) {
        super(nodeID);
    }

    public void setState(short state) {
        this.state = state;
    }

    public short getState() {
        return state;
    }

    public Object clone() {
        AccessNode clone = new AccessNode(getNodeId());
        copyRelationalBase(this, clone);
        return clone;
    }

    public Map getProperties() {
        Map props = super.getProperties();
        props.put("type", "Access"); //$NON-NLS-1$ //$NON-NLS-2$
        return props;
    }
}

package com.brabelia.query.join;

import com.brabelia.common.buffer.TupleSourceID;

/**
 * The access node under a join: it can be handed the left side's rows (a hash table or a shared
 * tuple source) before it is opened.
 */
public class AccessNode extends com.brabelia.query.dependent.AccessNode {

    private HashTableBuffer hashTable;
    private int keyCount;
    private TupleSourceID sharedTupleSource;

    public AccessNode(int nodeID) {
        super(nodeID);
    }

    public void setHashTable(int keyCount, HashTableBuffer hashTable) {
        this.keyCount = keyCount;
        this.hashTable = hashTable;
    }

    public void setSharedTupleSource(TupleSourceID sharedTupleSource) {
        this.sharedTupleSource = sharedTupleSource;
    }

    public Object clone() {
        AccessNode clone = new AccessNode(getNodeId());
        copyRelationalBase(this, clone);
        return clone;
    }
}

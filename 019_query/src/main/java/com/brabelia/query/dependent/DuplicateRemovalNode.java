package com.brabelia.query.dependent;

/**
 * Removes duplicate rows (and sorts them when a sort spec is given).
 */
public class DuplicateRemovalNode extends SortNode {

    public DuplicateRemovalNode(int nodeID) {
        super(nodeID);
        setDistinct(true);
    }

    public Object clone() {
        DuplicateRemovalNode clone = new DuplicateRemovalNode(getNodeId());
        copySortBase(this, clone);
        return clone;
    }
}

package com.brabelia.query.dependent;

/**
 * Removes duplicate rows (and sorts them when a sort spec is given).
 */
public class DuplicateRemovalNode extends SortNode {

    public DuplicateRemovalNode(int nodeID) {
        super(nodeID);
        setDistinct(true);
    }

    private java.util.Map symbolMap;

    /**
     * The map of the output symbols to the expressions of the access node's source.
     */
    public void setSymbolMap(java.util.Map symbolMap) {
        this.symbolMap = symbolMap;
    }

    public Object clone() {
        DuplicateRemovalNode clone = new DuplicateRemovalNode(getNodeId());
        copySortBase(this, clone);
        return clone;
    }
}

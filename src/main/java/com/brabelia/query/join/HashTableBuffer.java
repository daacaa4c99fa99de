package com.brabelia.query.join;

import java.util.List;
import java.util.Map;

/**
 * The hash table of the left side of a hash join (HashKey to HashBucket) with the left rows, handed
 * to the access node of the right side.
 */
public class HashTableBuffer {

    private final Map hashTable;
    private final List rows;

    public HashTableBuffer(Map hashTable, List rows) {
        this.hashTable = hashTable;
        this.rows = rows;
    }

    public Map getHashTable() {
        return hashTable;
    }

    public List getRows() {
        return rows;
    }
}

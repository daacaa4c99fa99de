package com.brabelia.query.join;

import com.brabelia.common.buffer.BufferManager;
import com.brabelia.query.util.ProcessingContext;

import java.util.List;

/**
 * The key-group holder of a merge join whose inputs are already sorted; its buffer is in memory,
 * so the batch size does not matter.
 */
public class BufferedSortNode extends SortNode {

    public BufferedSortNode(List columns, BufferManager bufferManager, ProcessingContext context) {
        super(null);
    }

    public void setBatchSize(int size) {
    }
}

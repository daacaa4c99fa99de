package com.brabelia.common.buffer;

import com.brabelia.api.exception.BrabeLiaComponentException;

/**
 * Thrown when a node or an evaluation has to wait for data that is not there yet (e.g. results
 * still coming from a source). The caller stops and asks again later; nothing failed.
 */
public class BlockedException extends BrabeLiaComponentException {

    public static final BlockedException INSTANCE = new BlockedException();

    public BlockedException() {
        super((String)null);
    }
}

package com.brabelia.common.buffer;

/**
 * Blocked because the buffer has no memory left for more rows; unlike a plain block, the caller
 * must not try another source in the meantime.
 */
public class BlockedOnMemoryException extends BlockedException {

    public static final BlockedOnMemoryException INSTANCE = new BlockedOnMemoryException();
}

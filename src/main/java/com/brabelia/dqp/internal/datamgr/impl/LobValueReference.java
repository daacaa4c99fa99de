/*
 * Copies a CLOB's text or a BLOB's bytes into memory when built, then serves slices of that copy
 * by offset, each marked final when it reaches the end.
 */
package com.brabelia.dqp.internal.datamgr.impl;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

import com.brabelia.data.api.ValueChunk;
import com.brabelia.data.api.ValueReference;

/**
 * A CLOB or BLOB value of a result, read whole from the source and served in chunks.
 */
class LobValueReference implements ValueReference {

    private String chars;
    private byte[] bytes;

    /**
     * Reading starts at position 1 because JDBC LOB positions are 1-based; any value that is not a
     * Clob is cast to Blob.
     */
    LobValueReference(Object lob) throws SQLException {
        if (lob instanceof Clob) {
            chars = ((Clob) lob).getSubString(1, (int) ((Clob) lob).length());
        } else {
            bytes = ((Blob) lob).getBytes(1, (int) ((Blob) lob).length());
        }
    }

    public long getSize() {
        return chars != null ? chars.length() : bytes.length;
    }

    public ValueChunk createChunk(int start, int size) {
        // The end is clipped to the size: for size 10, start 8 and chunk size 5 the chunk covers 8
        // to 10 and is final; a start of 12 gives an empty, final chunk.
        int end = (int) Math.min(getSize(), (long) start + size);
        if (chars != null) {
            return new ValueChunk(chars.substring(Math.min(start, end), end).toCharArray(), end == getSize());
        }
        byte[] chunk = new byte[Math.max(0, end - start)];
        System.arraycopy(bytes, Math.min(start, end), chunk, 0, chunk.length);
        return new ValueChunk(chunk, end == getSize());
    }
}

package com.brabelia.data.api;

import java.io.Serializable;

/**
 * A part of a large value: characters of a CLOB or bytes of a BLOB.
 */
public class ValueChunk implements Serializable {

    private char[] chars;
    private byte[] bytes;
    private boolean last;

    public ValueChunk(char[] chars, boolean last) {
        this.chars = chars;
        this.last = last;
    }

    public ValueChunk(byte[] bytes, boolean last) {
        this.bytes = bytes;
        this.last = last;
    }

    public boolean isLast() {
        return last;
    }

    public boolean isBinary() {
        return bytes != null;
    }

    public char[] getChars() {
        return chars;
    }

    public byte[] getBytes() {
        return bytes;
    }
}

package com.brabelia.data.api;

import java.io.Serializable;

/**
 * A piece of a LOB value sent from the server: bytes of a binary value or characters of a
 * character value, and whether it is the last piece.
 */
public class ValueChunk implements Serializable {

    private final byte[] bytes;
    private final char[] chars;
    private final boolean last;

    public ValueChunk(byte[] bytes, boolean last) {
        this.bytes = bytes;
        this.chars = null;
        this.last = last;
    }

    public ValueChunk(char[] chars, boolean last) {
        this.bytes = null;
        this.chars = chars;
        this.last = last;
    }

    public boolean isBinary() {
        return chars == null;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public char[] getChars() {
        return chars;
    }

    public boolean isLast() {
        return last;
    }
}

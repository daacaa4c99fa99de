package com.brabelia.jdbc;

import com.brabelia.query.lob.ValueID;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * A LOB value held on the server, read in chunks through {@link StreamImpl}. Shown to callers as a
 * java.sql.Blob (bytes) or java.sql.Clob (characters); positions count from 1.
 */
public class MMLob {

    private final MMStatement statement;
    private final ValueID valueID;

    MMLob(MMStatement statement, ValueID valueID) {
        this.statement = statement;
        this.valueID = valueID;
    }

    public long length() throws SQLException {
        try {
            return StreamImpl.newInstance(statement, valueID).length();
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /** Blob: the bytes of the value. */
    public InputStream getBinaryStream() throws SQLException {
        return StreamImpl.newInstance(statement, valueID);
    }

    /** Clob: the characters of the value as ASCII bytes. */
    public InputStream getAsciiStream() throws SQLException {
        return StreamImpl.newInstance(statement, valueID, true);
    }

    /** Clob: the characters of the value. */
    public Reader getCharacterStream() throws SQLException {
        final StreamImpl stream = StreamImpl.newInstance(statement, valueID);
        return new Reader() {
            public int read(char[] chars, int off, int len) throws IOException {
                return stream.read(chars, off, len);
            }
            public void close() throws IOException {
                stream.close();
            }
        };
    }

    /** Blob: up to <code>length</code> bytes from <code>position</code>. */
    public byte[] getBytes(long position, int length) throws SQLException {
        byte[] bytes = new byte[length];
        try {
            InputStream stream = getBinaryStream();
            stream.skip(position - 1);
            return java.util.Arrays.copyOf(bytes, Math.max(0, stream.read(bytes, 0, length)));
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /** Clob: up to <code>length</code> characters from <code>position</code>. */
    public String getSubString(long position, int length) throws SQLException {
        char[] chars = new char[length];
        try {
            Reader reader = getCharacterStream();
            reader.skip(position - 1);
            return new String(chars, 0, Math.max(0, reader.read(chars, 0, length)));
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void free() {
    }
}

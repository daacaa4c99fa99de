package com.brabelia.jdbc;

import com.brabelia.common.aop.AOP;
import com.brabelia.common.aop.ProxyFactory;
import com.brabelia.data.api.ValueChunk;
import com.brabelia.dqp.message.RequestID;
import com.brabelia.dqp.message.RequestMessage;
import com.brabelia.dqp.message.ResultsMessage;
import com.brabelia.query.lob.ValueID;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * An InputStream over a LOB (Large Object) held on the server, fetched in chunks.
 * By default this class acts as a binary stream. When the charBinary flag is set
 * to true, character chunks are converted to ASCII bytes so that the stream can
 * still be read like a binary stream.
 */

public  class  StreamImpl extends InputStream {

    private ValueID valueID;

    private MMStatement statement;

    private long clientID = -1;

    /** The default size of the data chunk read from the data streams */
    public static final int DEFAULT_CHUNK_SIZE = 100 * 1024;

    /** The internal buffer to hold data. */
    private byte[] buf;

    /** The internal Char buffer to Hold Char data */
    private char[] charBuf;

    /** The length of the buffer. */
    private int bufferLength;

    /** The index within the total stream. */
    private int pos;

    /** Indicates the number of bytes fetched across chunks. */
    private int count;

    private boolean isClosed  = false;

    /** The position in the stream at which the current buffer starts. */
    private int offset;

    /** The actual length of the stream as reported from the server. */
    private long length = -1;

    /** Boolean flag that tells this stream to act just like a regular binary stream. */
    private boolean charBinary;

    /** Boolean Flag, that is set to true when the stream is ended */
    private boolean streamEnded;


    // cached classes used when creating a proxy

    static Class streamImplClass;
    static Class mmStatementClass;
    static Class valueIDClass;

    /**
     * Factory Method for creating a StreamImpl, proxied when AOP is enabled.
     */
    public static StreamImpl newInstance(MMStatement statement, ValueID key, boolean charBinary) throws SQLException {
        // With AOP proxying on, ProxyFactory builds the instance through the (MMStatement, ValueID,
        // boolean) constructor; each Class is looked up once and cached in a static field.
        if (AOP.useproxy())
            return (StreamImpl)ProxyFactory.extend((streamImplClass == null) ? streamImplClass = classForName("com.brabelia.jdbc.StreamImpl") : streamImplClass,
                                                   new Class[]{(mmStatementClass == null) ? mmStatementClass = classForName("com.brabelia.jdbc.MMStatement") : mmStatementClass,
                                                               (valueIDClass == null) ? valueIDClass = classForName("com.brabelia.query.lob.ValueID") : valueIDClass,
                                                               boolean.class},
                                                   new Object[]{statement, key, new Boolean(charBinary)});

        return new StreamImpl(statement, key, charBinary);
    }

    public static StreamImpl newInstance(MMStatement statement, ValueID key) throws SQLException {
        return newInstance(statement, key, false);
    }

    /**
     * @param key represents a unique key to reference a LOB (Large Object) on the server
     */
    public StreamImpl(MMStatement statement, ValueID key, boolean charBinary) throws SQLException {
        this.statement = statement;
        this.valueID = key;
        // The request ID current at construction is kept, and every later LOB request for this
        // stream is sent under it.
        this.clientID = statement.getCurrentRequestID();
        this.charBinary = charBinary;
    }

    public StreamImpl(MMStatement statement, ValueID key) throws SQLException {
        this(statement, key, false);
    }

    public com.brabelia.core.log.Logger getLogger() {
        return this.statement.getLogger();
    }

    public int read() throws IOException {
        //detect if stream is open
        ensureOpen();

        //check to see if there is any data that we can read
        if (pos < count) {
            // pos counts from the start of the whole stream and offset is where the current buffer
            // starts, so pos - offset indexes into buf; masking with 0xff returns 0..255, so a
            // byte value of -1 is never mistaken for end of stream.
            return buf[pos++ - offset] & 0xff;
        }

        //we are at end of the current buffer, get more data
        getValueChunk(this.valueID, this.count, DEFAULT_CHUNK_SIZE);
        // count becomes the stream position just past the new chunk; after the last chunk buf is
        // empty, count stays put and -1 is returned.
        count+=this.bufferLength;
        return (pos < count) ? buf[pos++ - offset] & 0xff: -1;
    }

    int read(byte[] b, int len) throws IOException {
        return read(b, 0, len);
    }

    int read(char[] c, int off, int len) throws IOException {
        return read(c, off, len,false, c.length);
    }

    /**
     * Read a byte array from the underlying stream.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        return read(b, off, len, true, b.length);
    }

    private Object getBuffer(boolean binary) {
        return (binary)?this.buf:this.charBuf;
    }

    /**
     * Shared by byte and char reads: b is a byte[] or char[] and bufferLength is the length of
     * that destination array, not of the internal buffer.
     */
    private int read(Object b, int off, int len, boolean binary, int bufferLength) throws IOException {

        int start = this.pos;

        ensureOpen();
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > bufferLength|| len < 0 || off + len > bufferLength || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }

        if (len == 0) {
            return 0;
        }

        int retVal = len;

        while (retVal > 0) {
            //need to attempt to get some data
            if ( pos < count) {
                if ((retVal+pos) <= count) {
                    System.arraycopy(getBuffer(binary), pos - offset, b, off, len);
                    off+=len;
                    pos += len;
                    retVal = retVal - len;
                } else {
                    System.arraycopy(getBuffer(binary), pos - offset, b, off, (count - pos));
                    off+= (count - pos);
                    retVal = retVal - (count - pos);
                    pos = pos + (count - pos);
                }
            } else {
                getValueChunk(this.valueID, count, DEFAULT_CHUNK_SIZE);
                // An empty chunk means the server has no more data, so the loop stops with a short
                // read.
                if (this.bufferLength == 0) {
                   break;
                }

                count += this.bufferLength;
                if (retVal <= this.bufferLength) {
                    System.arraycopy(getBuffer(binary), pos - offset, b, off, retVal);
                    off+=retVal;
                    pos += retVal;
                    retVal = retVal - retVal;
                } else {
                    System.arraycopy(getBuffer(binary), pos - offset, b, off, this.bufferLength);
                    off+=this.bufferLength;
                    pos += this.bufferLength;
                    retVal = retVal - this.bufferLength;
                }
            }
        }

        // -1 is returned only when nothing at all was copied; a partial read returns the number of
        // elements copied.
        return ((pos - start) > 0)? (pos - start):-1;
    }

    /**
     * Skips the specified number of input bytes.
     */
    public long skip(long nskip) throws IOException {
         int start = this.pos;
         ensureOpen();

         // A zero or negative skip returns 0 without fetching anything.
         if (nskip <= 0) {
             return 0;
         }
         long retVal = nskip;
         while (retVal > 0) {
             //need to attempt to get some data
             if ( pos < count) {
                 if ((retVal+pos) <= count) {
                     pos += nskip;
                     retVal = retVal - nskip;
                 } else {
                     retVal -= (count - pos);
                     pos += (count - pos);
                 }
             } else {
                 getValueChunk(this.valueID, count, DEFAULT_CHUNK_SIZE);
                 if (this.bufferLength == 0) {
                    break;
                 }

                 count += this.bufferLength;
                 if (retVal <= this.bufferLength) {
                     pos += retVal;
                     retVal = retVal - retVal;
                 } else {
                     pos += this.bufferLength;
                     retVal = retVal - this.bufferLength;
                 }
             }
         }

        // This may be fewer than nskip when the stream ends first.
        return pos - start;

    }

    /**
     * This method returns the number of bytes already fetched that are
     * available for reading.
     */
    public int available() throws IOException {
        ensureOpen();
        // Only data already fetched counts; no server request is made.
        int retVal = count - pos;
        if (retVal > 0) {
            return retVal;
        }
        return 0;
    }

    protected long length() throws IOException {
        ensureOpen();

        // -1 means the length has not been asked for yet; after the first call the cached value is
        // returned.
        if (this.length != -1) {
            return this.length;
        }
        this.length = getStreamLength(this.valueID);

        return this.length;
    }


    /**
     * Closes this inputstream and releases any of the system resources
     * associated with this inputstream.
     */
    public void close() throws IOException {
        // Nothing is sent to the server; afterwards every call that checks ensureOpen throws
        // IOException.
        this.valueID = null;
        this.isClosed = true;
        this.buf = null;
        this.charBuf = null;
        this.pos = 0;
        this.count = 0;
    }

    private void ensureOpen() throws IOException {

        if (this.isClosed) {
            throw new IOException(JDBCPlugin.Util.getString("StreamImpl._Unable_to_operate_on_already_closed_stream._2"));
        }
    }

    /**
     * Gets the next set of bytes from the server
     */
    private void getValueChunk(ValueID lsid, int startPosition, int chunkSize) throws IOException {

        //move the offset past the previous buffer
        this.offset +=this.bufferLength;
        // bufferLength stays 0 if the stream has already ended or the server sends no data, and
        // callers treat that as end of stream.
        this.bufferLength = 0;

        // Once the last chunk has arrived, the server is not asked again; both buffers become
        // empty arrays.
        if (this.streamEnded) {
            this.buf = new byte[0];
            this.charBuf = new char[0];
            return;//we have come to the end of the stream
        }
        try {
            RequestMessage info = new RequestMessage();
            info.setLobRequest(true);
            info.setValueID(lsid);
            info.setStartPosition(startPosition);
            info.setChunkSize(chunkSize);
            info.setRequestID(new RequestID(this.clientID));
            info.setMessageKey("LOB_" + Long.toString(this.clientID));

            ResultsMessage msg = (ResultsMessage)this.statement.executeAsynchAndWait(info, false);

            if (msg.getException() != null) {
                throw (msg.getException());
            }

            ValueChunk chunk = msg.getValueChunk();
            // Records whether this chunk is the final one so the next call can return without a
            // server round trip.
            this.streamEnded = chunk.isLast();

            if (!chunk.isBinary()) {
                this.charBuf  = msg.getValueChunk().getChars();

                if (this.charBuf != null) {
                     this.bufferLength = this.charBuf.length;
                     if (this.charBinary) {
                         // One byte per char, so that bufferLength serves both buffers; a char
                         // outside ASCII (each half of a surrogate pair too) becomes '?'.
                         this.buf = new byte[this.bufferLength];
                         for (int i = 0; i < this.bufferLength; i++) {
                             this.buf[i] = (byte)(this.charBuf[i] < 128 ? this.charBuf[i] : '?');
                         }
                     }
                }
            } else {
                 this.buf  = chunk.getBytes();
                 if (this.buf != null) {
                     this.bufferLength = this.buf.length;
                 }
            }
         } catch(Throwable e) {
            e.printStackTrace();
            // Any failure, including an exception sent back by the server, leaves the stream
            // closed so later calls fail in ensureOpen.
            this.isClosed = true;
            throw new IOException(JDBCPlugin.Util.getString("StreamImpl.Unable_to_read_data_from_stream", e.getMessage())); //$NON-NLS-1$
         }
    }

    private long getStreamLength(ValueID lsid ) throws IOException {
        try{
            RequestMessage info = new RequestMessage();
            info.setLobRequest(true);
            info.setValueID(lsid);
            info.setRequestID(new RequestID(this.clientID));
            info.setMessageKey("LOB_" + Long.toString(this.clientID));

            // This request carries no start position or chunk size; only the stream length is read
            // from the reply.
            ResultsMessage msg = (ResultsMessage)this.statement.executeAsynchAndWait(info, false);

            if (msg.getException() != null) {
                throw (msg.getException());
            }

            this.length = msg.getStreamLength();
         } catch(Throwable e) {
            this.isClosed = true;
            throw new IOException(JDBCPlugin.Util.getString("StreamImpl.Unable_to_get_stream_length", e.getMessage())); //$NON-NLS-1$
         }
        return this.length;
    }

    public void reset() throws IOException {
        // At position 0 nothing is discarded; otherwise all buffered data and the cached length
        // are dropped, so the next read starts again from position 0 on the server.
        if (this.pos == 0) {
            return;
        }
        this.offset = 0;
        this.length = -1;
        this.pos = 0;
        this.count = 0;
        this.bufferLength = 0;
        this.buf = null;
        this.charBuf = null;
        this.streamEnded = false;
    }

    static Class classForName(String cname) {
        try {
            return Class.forName(cname);
        } catch (ClassNotFoundException e) {
            // The checked ClassNotFoundException is turned into an Error so newInstance need not
            // declare it.
            throw new NoClassDefFoundError (e.getMessage());
        }
    }
}

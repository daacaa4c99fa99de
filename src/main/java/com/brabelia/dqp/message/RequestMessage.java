/*
 * Holds what a client request carries to the query server: the request id, the SQL text and
 * parameter values, fetch and sync settings, the submit and processing times and the user. A LOB
 * request also says which value to read and from where. AtomicRequestMessage copies the id,
 * connection, fetch size, value id, start position and chunk size from one of these, so those
 * fields also reach the part of a request that a source runs.
 */
package com.brabelia.dqp.message;

import com.brabelia.common.comm.api.ClientConnection;
import com.brabelia.query.lob.ValueID;
import com.brabelia.query.sql.lang.Command;

import java.util.Date;
import java.util.List;

/**
 * A client's request: a statement's SQL and parameter values, or a chunk (or the length) of a LOB
 * value of an earlier request's results.
 */
public class RequestMessage extends DQPInboundMessage {

    private RequestID requestID;
    private String commandString;
    private List parameterValues;
    /**
     * Marked transient, so default Java serialization leaves the connection out and a deserialized
     * message holds null here.
     */
    private transient ClientConnection clientConnection;
    /**
     * Stays 2048 unless setFetchSize is called; atomic requests made from this message take the
     * same value.
     */
    private int fetchSize = 2048;
    /**
     * Defaults to true, so a request counts as synchronous until setSynchronousRequest(false) is
     * called.
     */
    private boolean synchronousRequest = true;
    private Date submittedTimestamp;
    private Date processingTimestamp;
    private Object userName;
    private boolean lobRequest;
    private ValueID valueID;
    private int startPosition;
    private int chunkSize;
    private String messageKey;

    public RequestMessage() {
    }

    /** A copy describing a running request (monitoring): the command's text. */
    public RequestMessage(Command command) {
        // A null command leaves the text null; otherwise the text comes from the command's
        // toString. Every other field keeps its default, so the id and the timestamps stay null.
        this.commandString = command == null ? null : command.toString();
    }

    public int getMessageType() {
        return 1;
    }

    public RequestID getRequestID() {
        return requestID;
    }

    public void setRequestID(RequestID requestID) {
        this.requestID = requestID;
    }

    public String getCommandString() {
        return commandString;
    }

    public void setCommandString(String sql) {
        this.commandString = sql;
    }

    public List getParameterValues() {
        return parameterValues;
    }

    public void setParameterValues(List values) {
        this.parameterValues = values;
    }

    public ClientConnection getClientConnection() {
        return clientConnection;
    }

    public void setClientConnection(ClientConnection clientConnection) {
        this.clientConnection = clientConnection;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public boolean isSynchronousRequest() {
        return synchronousRequest;
    }

    public void setSynchronousRequest(boolean synchronousRequest) {
        this.synchronousRequest = synchronousRequest;
    }

    public Date getSubmittedTimestamp() {
        return submittedTimestamp;
    }

    public void setSubmittedTimestamp(Date timestamp) {
        this.submittedTimestamp = timestamp;
    }

    public Date getProcessingTimestamp() {
        return processingTimestamp;
    }

    public void setProcessingTimestamp(Date timestamp) {
        this.processingTimestamp = timestamp;
    }

    /** Takes the user of the connection (its "user" property). */
    public void setUserParameters(ClientConnection connection) {
        // A null connection gives a null user rather than an exception. The property value is
        // stored untyped, as returned.
        this.userName = connection == null ? null : connection.getConnectionProperty("user"); //$NON-NLS-1$
    }

    public Object getUserName() {
        return userName;
    }

    public boolean isLobRequest() {
        return lobRequest;
    }

    public void setLobRequest(boolean lobRequest) {
        this.lobRequest = lobRequest;
    }

    public ValueID getValueID() {
        return valueID;
    }

    public void setValueID(ValueID valueID) {
        this.valueID = valueID;
    }

    /**
     * Where reading of the LOB value starts; it is copied, with the chunk size, into atomic
     * requests made from this message.
     */
    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    /**
     * A request with no id yet prints as null followed by its SQL text.
     */
    public String toString() {
        return requestID + ": " + commandString; //$NON-NLS-1$
    }
}

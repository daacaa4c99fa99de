/*
 * Carries a reply back to the client: a batch of rows with its column names and types, whether it
 * is the last batch, the plan, warnings or an exception, and for a LOB request a value chunk or
 * the stream length. Each field is set separately through its setter, and nothing here checks that
 * the fields agree with one another.
 */
package com.brabelia.dqp.message;

import com.brabelia.common.comm.api.Message;
import com.brabelia.data.api.ValueChunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The reply to a request: rows (an update gives one row holding its count) with their column names
 * and types, the plan, warnings, or the exception; for a LOB request a chunk or the length.
 */
public class ResultsMessage implements Message {

    private RequestMessage request;
    /**
     * A message made with the no-argument constructor counts as the last batch.
     */
    private boolean lastBatch = true;
    /**
     * Starts as an empty list, so getResults returns null only after setResults(null).
     */
    private List results = new ArrayList();
    private boolean updateResult;
    private String[] columnNames;
    private String[] dataTypes;
    private Map planDescription;
    private List warnings;
    /**
     * A reply can carry an exception instead of rows; in that case the results stay the empty list
     * unless they are set.
     */
    private Throwable exception;
    private ValueChunk valueChunk;
    private long streamLength;

    public ResultsMessage() {
    }

    /**
     * Ties the reply to its request; passing false for lastBatch marks a batch that is not the
     * last one.
     */
    public ResultsMessage(RequestMessage request, boolean lastBatch) {
        this.request = request;
        this.lastBatch = lastBatch;
    }

    public RequestMessage getRequest() {
        return request;
    }

    public boolean isLastBatch() {
        return lastBatch;
    }

    public void setLastBatch(boolean lastBatch) {
        this.lastBatch = lastBatch;
    }

    public List getResults() {
        return results;
    }

    public void setResults(List results) {
        this.results = results;
    }

    public boolean isUpdateResult() {
        return updateResult;
    }

    public void setUpdateResult(boolean updateResult) {
        this.updateResult = updateResult;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(String[] columnNames) {
        this.columnNames = columnNames;
    }

    public String[] getDataTypes() {
        return dataTypes;
    }

    public void setDataTypes(String[] dataTypes) {
        this.dataTypes = dataTypes;
    }

    public Map getPlanDescription() {
        return planDescription;
    }

    public void setPlanDescription(Map planDescription) {
        this.planDescription = planDescription;
    }

    public List getWarnings() {
        return warnings;
    }

    public void setWarnings(List warnings) {
        this.warnings = warnings;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public ValueChunk getValueChunk() {
        return valueChunk;
    }

    public void setValueChunk(ValueChunk valueChunk) {
        this.valueChunk = valueChunk;
    }

    public long getStreamLength() {
        return streamLength;
    }

    public void setStreamLength(long streamLength) {
        this.streamLength = streamLength;
    }
}

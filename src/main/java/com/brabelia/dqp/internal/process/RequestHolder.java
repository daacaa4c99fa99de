package com.brabelia.dqp.internal.process;

import com.brabelia.common.buffer.TupleSourceID;
import com.brabelia.common.queue.QueueSuspendedException;
import com.brabelia.dqp.exception.PartialResultsException;
import com.brabelia.dqp.message.RequestMessage;
import com.brabelia.query.analysis.AnalysisRecord;
import com.brabelia.query.processor.QueryProcessor;
import com.brabelia.query.sql.lang.Command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one request kept by the {@link RequestManager}: its parts, and where it is in its
 * life (NEW, PROCESSING, END: the rows are all made, DONE: the request is finished). Work of the
 * request goes on the work queue when it has work to do, or when results are owed at its end.
 */
class RequestHolder {

    RequestMessage requestMsg;
    Command originalCommand;
    QueryProcessor processor;
    TupleSourceID resultsID;
    AnalysisRecord analysisRecord;
    int[] range;
    Map connectorInfo = new HashMap();
    int nodeID;
    List warnings;
    PartialResultsException partialWarn;
    Collection schemas;
    boolean planOnly;
    Map lobChunkPositions;
    Map lobLength;
    Throwable processingException;
    boolean isCancelled;

    private final WorkQueue queue;
    private String state = "NEW"; //$NON-NLS-1$
    private final List history = new ArrayList();
    private boolean resultsNeeded;

    RequestHolder(WorkQueue queue, RequestMessage requestMsg, Command originalCommand, QueryProcessor processor,
                  TupleSourceID resultsID, AnalysisRecord analysisRecord) {
        this.queue = queue;
        this.requestMsg = requestMsg;
        this.originalCommand = originalCommand;
        this.processor = processor;
        this.resultsID = resultsID;
        this.analysisRecord = analysisRecord;
    }

    String getStateString() {
        return state;
    }

    String getHistoryString() {
        return history.toString();
    }

    private void setState(String newState) {
        history.add(state);
        state = newState;
    }

    private void enqueue(WorkItem workItem) throws QueueSuspendedException {
        if (queue != null && workItem != null) {
            queue.addWork(workItem);
        }
    }

    void startProcessing() {
        setState("PROCESSING"); //$NON-NLS-1$
    }

    void requestWork(WorkItem workItem) throws QueueSuspendedException {
        enqueue(workItem);
    }

    /** Results are owed; a synchronous client waits for them. */
    void pollResults(WorkItem workItem) {
        resultsNeeded = true;
    }

    /** Results are owed to an asynchronous client: the work goes on. */
    void requestResults(WorkItem workItem) throws QueueSuspendedException {
        resultsNeeded = true;
        enqueue(workItem);
    }

    void sentResults() {
        resultsNeeded = false;
    }

    boolean needsResults() {
        return resultsNeeded;
    }

    void endProcessing(WorkItem workItem) throws QueueSuspendedException {
        setState("END"); //$NON-NLS-1$
        if (resultsNeeded) {
            enqueue(workItem);
        }
    }

    void doneProcessing(WorkItem workItem) throws QueueSuspendedException {
        setState("DONE"); //$NON-NLS-1$
        if (resultsNeeded) {
            enqueue(workItem);
        }
    }
}

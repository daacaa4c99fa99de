package com.brabelia.query.analysis;

/**
 * Collects what the engine records about one command while planning it: a debug log of the
 * planner's steps when asked for.
 */
public class AnalysisRecord {

    private boolean recordDebug;
    private StringBuffer debugLog = new StringBuffer();
    private java.util.List failures = new java.util.ArrayList();

    public AnalysisRecord(boolean recordDebug) {
        this.recordDebug = recordDebug;
    }

    public static AnalysisRecord createNonRecordingRecord() {
        return new AnalysisRecord(false);
    }

    public boolean recordDebug() {
        return recordDebug;
    }

    public void println(String debugLine) {
        if (recordDebug) {
            debugLog.append(debugLine).append('\n');
        }
    }

    public String getDebugLog() {
        return debugLog.toString();
    }

    /** @return whether notes on the command (such as the use of materialized views) are kept */
    public boolean isAnnotationEnabled() {
        return recordDebug;
    }

    public void addFailure(ValidationFailure failure) {
        failures.add(failure);
    }

    /** @return the {@link ValidationFailure} notes, in order */
    public java.util.List getFailures() {
        return failures;
    }
}

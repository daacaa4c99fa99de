package com.brabelia.dqp.exception;

import com.brabelia.api.exception.BrabeLiaException;

import java.util.ArrayList;
import java.util.List;

/**
 * A warning: the results lack the rows of the sources that failed.
 */
public class PartialResultsException extends BrabeLiaException {

    private final List failures = new ArrayList();

    public PartialResultsException() {
        super();
    }

    public void addSourceFailure(SourceFailureDetails details) {
        failures.add(details);
    }

    public String getMessage() {
        return failures.toString();
    }
}

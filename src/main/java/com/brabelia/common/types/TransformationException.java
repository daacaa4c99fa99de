package com.brabelia.common.types;

import com.brabelia.api.exception.BrabeLiaProcessingException;

/**
 * A value can't be converted to the type asked for.
 */
public class TransformationException extends BrabeLiaProcessingException {

    public TransformationException(String message) {
        super(message);
    }

    public TransformationException(Throwable e, String message) {
        super(e, message);
    }
}

package com.brabelia.common.buffer;

import com.brabelia.api.exception.BrabeLiaComponentException;

/**
 * The buffer manager holds no tuple source under the id asked for.
 */
public class TupleSourceNotFoundException extends BrabeLiaComponentException {

    public TupleSourceNotFoundException(String message) {
        super(message);
    }
}

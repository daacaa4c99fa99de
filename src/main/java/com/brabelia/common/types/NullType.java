package com.brabelia.common.types;

/**
 * The type of the NULL literal before it takes the type of its context. It has no values; it
 * only stands as {@link DataTypeManager.DefaultDataClasses#NULL}.
 */
public final class NullType {

    private NullType() {
    }
}

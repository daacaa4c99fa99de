package com.brabelia.query.sql.symbol;

import com.brabelia.query.sql.LanguageObject;

/**
 * An expression yields a value of one type.
 */
public interface Expression extends LanguageObject {

    /**
     * The class of the value (one of DataTypeManager's default classes), or null when not resolved.
     */
    Class getType();
}

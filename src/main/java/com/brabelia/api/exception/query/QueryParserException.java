package com.brabelia.api.exception.query;

import com.brabelia.api.exception.BrabeLiaProcessingException;

/**
 * SQL text that doesn't parse; the message names the position.
 */
public class QueryParserException extends BrabeLiaProcessingException {

    private int line;
    private int column;

    /**
     * @param line the line of the error, from 1
     * @param column the column of the error, from 1
     */
    public QueryParserException(String message, int line, int column) {
        super(message);
        this.line = line;
        this.column = column;
    }

    /** The line of the error (from 1), or 0 when not known. */
    public int getLine() {
        return this.line;
    }

    /** The column of the error (from 1), or 0 when not known. */
    public int getColumn() {
        return this.column;
    }

    public QueryParserException(String message) {
        super(message);
    }

    public QueryParserException(String code, String message) {
        super(code, message);
    }

    public QueryParserException(Throwable e) {
        super(e);
    }

    public QueryParserException(Throwable e, String message) {
        super(e, message);
    }

    public QueryParserException(Throwable e, String code, String message) {
        super(e, code, message);
    }
}

package com.brabelia.query.sql.lang;

import java.util.ArrayList;
import java.util.List;

/**
 * The options given with a query: its named parameter values.
 */
public class QueryOptions {

    private List parameters = new ArrayList();

    /** @return the named values (ExpressionSymbols, each naming the Reference it gives a value) */
    public List getParameters() {
        return parameters;
    }
}

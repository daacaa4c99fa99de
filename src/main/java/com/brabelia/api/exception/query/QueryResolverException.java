package com.brabelia.api.exception.query;

import com.brabelia.api.exception.BrabeLiaProcessingException;

import java.util.ArrayList;
import java.util.List;

/**
 * A symbol, group or type of a command can't be resolved against metadata.
 */
public class QueryResolverException extends BrabeLiaProcessingException {

    public QueryResolverException(String message) {
        super(message);
    }

    public QueryResolverException(String code, String message) {
        super(code, message);
    }

    public QueryResolverException(Throwable e) {
        super(e);
    }

    public QueryResolverException(Throwable e, String message) {
        super(e, message);
    }

    public QueryResolverException(Throwable e, String code, String message) {
        super(e, code, message);
    }

    private List unresolvedSymbols;

    /**
     * Records a symbol that could not be resolved, with the reason.
     */
    public void addUnresolvedSymbol(UnresolvedSymbolDescription symbolDesc) {
        if (unresolvedSymbols == null) {
            unresolvedSymbols = new ArrayList();
        }
        unresolvedSymbols.add(symbolDesc);
    }

    /**
     * @return the {@link UnresolvedSymbolDescription}s recorded, or null when there are none
     */
    public List getUnresolvedSymbols() {
        return unresolvedSymbols;
    }
}

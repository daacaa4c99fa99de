package com.brabelia.api.exception.query;

/**
 * A symbol that could not be resolved, and why. Held by {@link QueryResolverException}.
 */
public class UnresolvedSymbolDescription {

    private Object symbol;
    private String description;

    public UnresolvedSymbolDescription(Object symbol, String description) {
        this.symbol = symbol;
        this.description = description;
    }

    public Object getSymbol() {
        return symbol;
    }

    public String getDescription() {
        return description;
    }

    public String toString() {
        return symbol + ": " + description; //$NON-NLS-1$
    }
}

/*
 * Rewrites the select list in place, pairing each projected symbol with the mapped symbol at the
 * same index. Where their short names differ ignoring case, the entry is replaced by an
 * AliasSymbol carrying the mapped name, and an existing alias is unwrapped first so aliases never
 * nest.
 */
package com.brabelia.query.resolver.util;

import java.util.List;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.symbol.AliasSymbol;
import com.brabelia.query.sql.symbol.SingleElementSymbol;

/**
 * Names the projected symbols of a view's plan after the view's elements, by position.
 */
public class ProjectionResolver {

    private ProjectionResolver() {
    }

    /**
     * Non-Query commands and an empty mapping pass through unchanged. When the lists differ in
     * length, only the shorter prefix is renamed and the remaining symbols keep their names.
     */
    public static void mapSymbols(Command command, List mappedSymbols, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        if (!(command instanceof Query) || mappedSymbols.isEmpty()) {
            return;
        }
        List symbols = ((Query)command).getSelect().getSymbols();
        for (int i = 0; i < symbols.size() && i < mappedSymbols.size(); i++) {
            SingleElementSymbol symbol = (SingleElementSymbol)symbols.get(i);
            String name = ((SingleElementSymbol)mappedSymbols.get(i)).getShortName();
            // For example, an item "id" mapped to "ID" is kept, while an item "x" mapped to "id"
            // becomes the alias "id" over x.
            if (!symbol.getShortName().equalsIgnoreCase(name)) {
                symbols.set(i, new AliasSymbol(name, symbol instanceof AliasSymbol ? ((AliasSymbol)symbol).getSymbol() : symbol));
            }
        }
    }
}

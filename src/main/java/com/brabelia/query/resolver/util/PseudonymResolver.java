/*
 * applyPseudonyms turns select item i into an AliasSymbol named by pseudonym i over the underlying
 * symbol, unwrapping any old alias first. resolvePseudonyms runs that step and then records, for
 * each pseudonym, the references collected from its alias.
 */
package com.brabelia.query.resolver.util;

import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.QueryCommand;
import com.brabelia.query.sql.symbol.AliasSymbol;
import com.brabelia.query.sql.symbol.SingleElementSymbol;
import com.brabelia.query.sql.util.ReferenceCollector;

import java.util.List;
import java.util.Map;

/**
 * Names the select items of a mapping class's query after the class's pseudonyms (its element
 * names, in order).
 */
public class PseudonymResolver {

    /**
     * Unlike ProjectionResolver, every item is re-aliased even when its name already matches, and
     * a count mismatch fails instead of truncating. For example, two select items with three
     * pseudonyms throw before any item changes.
     */
    public static void applyPseudonyms(Query query, List pseudonyms, QueryMetadataInterface metadata) throws QueryResolverException {
        List symbols = query.getSelect().getSymbols();
        if (symbols.size() != pseudonyms.size()) {
            // The message is just the pseudonym list in string form.
            throw new QueryResolverException(String.valueOf(pseudonyms));
        }
        for (int i = 0; i < symbols.size(); i++) {
            SingleElementSymbol symbol = (SingleElementSymbol)symbols.get(i);
            symbols.set(i, new AliasSymbol((String)pseudonyms.get(i), symbol instanceof AliasSymbol ? ((AliasSymbol)symbol).getSymbol() : symbol));
        }
    }

    /** Applies the pseudonyms and puts each one's references (a List) in the map. */
    public static void resolvePseudonyms(QueryCommand command, List pseudonyms, QueryMetadataInterface metadata, Map elementMap) throws QueryResolverException {
        // The cast requires the command to be a Query; any other QueryCommand fails with a
        // ClassCastException.
        applyPseudonyms((Query)command, pseudonyms, metadata);
        List symbols = ((Query)command).getSelect().getSymbols();
        for (int i = 0; i < symbols.size(); i++) {
            // After applyPseudonyms every item is an AliasSymbol, so this cast holds. A repeated
            // pseudonym overwrites the earlier entry in the map.
            elementMap.put(pseudonyms.get(i), ReferenceCollector.getReferences((AliasSymbol)symbols.get(i)));
        }
    }
}

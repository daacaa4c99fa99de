/*
 * Gathers every element and aggregate symbol that a PreOrderNavigator walk reaches into one list,
 * in the order they are reached. Repeats are kept, since nothing checks the list before adding.
 * Each getSymbols call builds a new collector, so results never carry over from one call to the
 * next.
 */
package com.brabelia.query.sql.util;

import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.AggregateSymbol;
import com.brabelia.query.sql.symbol.ElementSymbol;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the symbols whose values come from rows: elements and aggregates.
 */
public class SymbolCollector extends LanguageVisitor {

    private final List symbols = new ArrayList();

    public void visit(ElementSymbol obj) {
        symbols.add(obj);
    }

    public void visit(AggregateSymbol obj) {
        symbols.add(obj);
    }

    public static List getSymbols(LanguageObject obj) {
        SymbolCollector collector = new SymbolCollector();
        // The navigator calls back into the two visit methods above as it reaches each symbol. The
        // false flag is passed on as given.
        PreOrderNavigator.doVisit(obj, collector, false);
        return collector.symbols;
    }
}

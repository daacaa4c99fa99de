/*
 * Keeps the SELECT list as written, which may mix single symbols with multi-value symbols such as
 * * and g.*, plus a DISTINCT flag. Query takes its projected columns from getProjectedSymbols
 * here.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.MultiValueSymbol;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT [DISTINCT] symbol, ...: single element symbols, * and g.* .
 */
public class Select extends Clause {

    private List symbols = new ArrayList();
    private boolean distinct;

    public Select() {
    }

    public Select(List symbols) {
        this.symbols = symbols;
    }

    /** The symbols as written, a live list. */
    public List getSymbols() {
        return this.symbols;
    }

    public void setSymbols(List symbols) {
        this.symbols = symbols;
    }

    public void addSymbol(Object symbol) {
        symbols.add(symbol);
    }

    public void clearSymbols() {
        symbols.clear();
    }

    public boolean isDistinct() {
        return this.distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    /**
     * The symbols with * and g.* replaced by their elements once the resolver has set them.
     */
    public List getProjectedSymbols() {
        // For example, [a, *] with * resolved to [x, y] yields [a, x, y]; the stored list is not
        // changed.
        List result = new ArrayList();
        for (int i = 0; i < symbols.size(); i++) {
            Object symbol = symbols.get(i);
            // A multi-value symbol whose elements are still null, as before resolution, is kept as
            // one entry instead of being expanded.
            if (symbol instanceof MultiValueSymbol && ((MultiValueSymbol)symbol).getElementSymbols() != null) {
                result.addAll(((MultiValueSymbol)symbol).getElementSymbols());
            } else {
                result.add(symbol);
            }
        }
        return result;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        Select copy = new Select(cloneList(symbols));
        // distinct is not a constructor argument, so it is copied after building from the cloned
        // symbol list.
        copy.distinct = distinct;
        return copy;
    }
}

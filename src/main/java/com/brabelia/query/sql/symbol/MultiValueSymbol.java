/*
 * Stands for a * in the select list: the element list is null until set, and the type is null
 * because the symbol expands to many columns. The protected constructor and copyTo let subclasses
 * use another name and share the element copying.
 */
package com.brabelia.query.sql.symbol;

import com.brabelia.query.sql.LanguageVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * The select-list symbol * : every element of every FROM group, filled in by the resolver.
 */
public class MultiValueSymbol extends Symbol {

    private List elementSymbols;

    public MultiValueSymbol() {
        super("*"); //$NON-NLS-1$
    }

    protected MultiValueSymbol(String name) {
        super(name);
    }

    public List getElementSymbols() {
        return this.elementSymbols;
    }

    public void setElementSymbols(List elementSymbols) {
        this.elementSymbols = elementSymbols;
    }

    public Class getType() {
        return null;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    protected void copyTo(MultiValueSymbol copy) {
        // A null list stays null in the copy; otherwise each element is cloned into a new list.
        if (elementSymbols != null) {
            List list = new ArrayList(elementSymbols.size());
            for (int i = 0; i < elementSymbols.size(); i++) {
                list.add(((ElementSymbol)elementSymbols.get(i)).clone());
            }
            copy.elementSymbols = list;
        }
    }

    public Object clone() {
        MultiValueSymbol copy = new MultiValueSymbol();
        copyTo(copy);
        return copy;
    }
}

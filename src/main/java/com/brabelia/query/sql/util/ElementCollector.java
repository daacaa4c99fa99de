package com.brabelia.query.sql.util;

import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.ElementSymbol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects the element symbols of a language object.
 */
public class ElementCollector extends LanguageVisitor {

    private final List elements = new ArrayList();

    public void visit(ElementSymbol obj) {
        elements.add(obj);
    }

    /**
     * The element symbols in the order met, each once.
     * @param deep also those in subqueries
     */
    public static List getElements(LanguageObject obj, boolean deep) {
        ElementCollector collector = new ElementCollector();
        PreOrderNavigator.doVisit(obj, collector, deep);
        List result = new ArrayList();
        for (int i = 0; i < collector.elements.size(); i++) {
            if (!result.contains(collector.elements.get(i))) {
                result.add(collector.elements.get(i));
            }
        }
        return result;
    }

    /**
     * The elements, of the object and of its subqueries, that belong to a group of an enclosing
     * query (correlated references), each once.
     */
    public static List getExternalReferences(LanguageObject obj) {
        // each one met: an element of an inner group with the alias of an outer one hides none
        ElementCollector collector = new ElementCollector();
        PreOrderNavigator.doVisit(obj, collector, true);
        List result = new ArrayList();
        for (Iterator i = collector.elements.iterator(); i.hasNext();) {
            ElementSymbol element = (ElementSymbol)i.next();
            if (element.isExternalReference() && !result.contains(element)) {
                result.add(element);
            }
        }
        return result;
    }
}

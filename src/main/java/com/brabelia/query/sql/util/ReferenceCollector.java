/*
 * Gathers the Reference objects of an object in preorder, with a fresh collector on each call so
 * that results never accumulate.
 */
package com.brabelia.query.sql.util;

import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.Reference;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the parameter references (?) of a language object, in the order met.
 */
public class ReferenceCollector extends LanguageVisitor {

    private final List references = new ArrayList();

    public void visit(Reference obj) {
        references.add(obj);
    }

    public static List getReferences(LanguageObject obj) {
        ReferenceCollector collector = new ReferenceCollector();
        // Deep is true, so references inside subqueries are included, and repeated references are
        // not removed.
        PreOrderNavigator.doVisit(obj, collector, true);
        return collector.references;
    }
}

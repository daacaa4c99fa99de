package com.brabelia.query.sql.util;

import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.Reference;
import com.brabelia.query.sql.visitor.ExpressionMappingVisitor;

import java.util.Iterator;
import java.util.Map;

/**
 * Maps, in an object, the references (by the reference or by its target) and the expressions that
 * a map holds to the expressions they are paired with, in its subqueries too.
 */
public class ReferenceMapper {

    public static void mapReferences(LanguageObject obj, Map map) {
        if (obj == null || map == null) {
            return;
        }
        for (Iterator i = ReferenceCollector.getReferences(obj).iterator(); i.hasNext();) {
            Reference reference = (Reference)i.next();
            Object mapped = map.containsKey(reference) ? map.get(reference) : map.get(reference.getTarget());
            if (mapped != null) {
                reference.setTarget((Expression)mapped);
            }
        }
        PreOrderNavigator.doVisit(obj, new ExpressionMappingVisitor(map), true);
    }
}

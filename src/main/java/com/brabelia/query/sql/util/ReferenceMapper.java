package com.brabelia.query.sql.util;

import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.Reference;
import com.brabelia.query.sql.visitor.ExpressionMappingVisitor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Maps, in an object, the references (by the reference or by its target) and the expressions that
 * a map holds to the expressions they are paired with; the expressions in its subqueries too, where
 * they name the enclosing query's rows (no subquery reads the group of a mapped element itself).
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
        final Set groups = new HashSet();
        PreOrderNavigator.doVisit(obj, new LanguageVisitor() {
            public void visit(GroupSymbol group) {
                groups.add(group);
            }
        }, true);
        boolean deep = true;
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            deep &= !(key instanceof ElementSymbol && groups.contains(((ElementSymbol)key).getGroupSymbol()));
        }
        PreOrderNavigator.doVisit(obj, new ExpressionMappingVisitor(map), deep);
    }
}

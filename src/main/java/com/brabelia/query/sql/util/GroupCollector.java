package com.brabelia.query.sql.util;

import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.FromClause;
import com.brabelia.query.sql.lang.JoinPredicate;
import com.brabelia.query.sql.lang.SelectItem;
import com.brabelia.query.sql.lang.SubqueryFromClause;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.GroupSymbol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the groups of a language object: the group symbols in it and the groups of its
 * elements.
 */
public class GroupCollector extends LanguageVisitor {

    private final Collection groups;

    public GroupCollector(Collection groups) {
        this.groups = groups;
    }

    public void visit(GroupSymbol obj) {
        groups.add(obj);
    }

    public void visit(ElementSymbol obj) {
        if (obj.getGroupSymbol() != null) {
            groups.add(obj.getGroupSymbol());
        }
    }

    /** Adds the groups of the object (not of its subqueries) to the collection. */
    public static void collectGroups(LanguageObject obj, Collection groups) {
        PreOrderNavigator.doVisit(obj, new GroupCollector(groups), false);
    }

    /**
     * The groups of the object, each once, in the order met.
     * @param deep also those of subqueries
     */
    public static Set getGroups(LanguageObject obj, boolean deep) {
        Set groups = new LinkedHashSet();
        PreOrderNavigator.doVisit(obj, new GroupCollector(groups), deep);
        return groups;
    }

    /** The groups of the object, not of its subqueries. */
    public static Set getGroups(LanguageObject obj) {
        return getGroups(obj, false);
    }

    /** The subquery items of a FROM clause, joined ones too. */
    public static List getSubqueryGroups(FromClause from) {
        List result = new ArrayList();
        for (int i = 0; i < from.getClauses().size(); i++) {
            addSubqueries((SelectItem)from.getClauses().get(i), result);
        }
        return result;
    }

    private static void addSubqueries(SelectItem item, List result) {
        if (item instanceof SubqueryFromClause) {
            result.add(item);
        } else if (item instanceof JoinPredicate) {
            addSubqueries(((JoinPredicate)item).getLeftClause(), result);
            addSubqueries(((JoinPredicate)item).getRightClause(), result);
        }
    }
}

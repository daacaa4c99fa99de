package com.brabelia.query.relate;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryPlannerException;
import com.brabelia.query.execution.ExecutionPlugin;
import com.brabelia.query.mapping.definition.GroupDefinition;
import com.brabelia.query.mapping.tree.NodeConstants;
import com.brabelia.query.mapping.tree.QueryNode;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.util.GroupCollector;

import java.util.Collection;
import java.util.Set;

/**
 * Helpers of the relate planning over an XML document's mapping tree.
 */
public class QueryUtil {

    /** @return the name of a document element as a path from the document's root element */
    public static String getElementName(ElementSymbol symbol, PlanningContext context) {
        return getFullReferenceName(symbol.getName(), context);
    }

    /** @return the reference without the document's name in front of it */
    public static String getFullReferenceName(String refName, PlanningContext context) {
        String prefix = context.getDocumentName() + '.';
        return refName.regionMatches(true, 0, prefix, 0, prefix.length()) ? refName.substring(prefix.length()) : refName;
    }

    public static String[] toPath(String name) {
        return name.split("\\."); //$NON-NLS-1$
    }

    /**
     * @param defining true: the mapping class of the node itself; false: that of the nearest
     * enclosing node that has one
     * @throws QueryPlannerException when the document has no such node
     */
    public static String findGroupName(QueryNode node, String name, boolean defining) throws QueryPlannerException {
        if (node == null) {
            throw new QueryPlannerException(ExecutionPlugin.Util.getString("RelatePlanner.unknown_node", name)); //$NON-NLS-1$
        }
        for (QueryNode next = node; next != null; next = defining ? null : next.getParent()) {
            String group = (String)next.getProperty(NodeConstants.Props.DEFINING_GROUP);
            if (group != null) {
                return group;
            }
        }
        if (!defining) {
            throw new QueryPlannerException(ExecutionPlugin.Util.getString("RelatePlanner.unknown_node", name)); //$NON-NLS-1$
        }
        return null;
    }

    /** @return the mapping class's definition: the SQL of the view of that name */
    public static GroupDefinition getGroupDefinition(String groupName, QueryMetadataInterface metadata)
        throws QueryMetadataException, BrabeLiaComponentException {
        return new GroupDefinition(groupName, metadata.getVirtualPlan(metadata.getGroupID(groupName)).getSql());
    }

    public static void markNode(QueryNode node) {
        setNodeFlag(node, NodeConstants.Props.MARKED);
    }

    public static void setNodeFlag(QueryNode node, Integer flag) {
        node.setProperty(flag, Boolean.TRUE);
    }

    /**
     * @return a copy of the criteria whose elements of the named groups are elements of the group
     */
    public static Criteria mapCriteria(final Set names, final String group, Criteria criteria, PlanningContext context) {
        if (criteria == null) {
            return null;
        }
        Criteria result = (Criteria)criteria.clone();
        PreOrderNavigator.doVisit(result, new LanguageVisitor() {
            public void visit(ElementSymbol element) {
                String name = element.getName();
                int dot = name.lastIndexOf('.');
                if (dot > 0 && containsIgnoreCase(names, name.substring(0, dot))) {
                    element.setName(group + name.substring(dot));
                    element.setGroupSymbol(new GroupSymbol(group));
                }
            }
        });
        return result;
    }

    static boolean containsIgnoreCase(Collection names, String name) {
        for (java.util.Iterator i = names.iterator(); i.hasNext();) {
            if (name.equalsIgnoreCase((String)i.next())) {
                return true;
            }
        }
        return false;
    }

    /** Adds to the query's FROM clause the groups of the criteria that it lacks. */
    public static void addCriteriaGroups(Query query, Criteria criteria) {
        Collection groups = GroupCollector.getGroups(criteria);
        groups.removeAll(query.getFrom().getGroups());
        query.getFrom().addGroups(groups);
    }
}

package com.brabelia.query.relate;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryParserException;
import com.brabelia.api.exception.query.QueryPlannerException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.mapping.definition.GroupDefinition;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.resolver.QueryResolver;
import com.brabelia.query.resolver.util.ElementResolver;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.QueryCommand;
import com.brabelia.query.sql.symbol.GroupSymbol;

import com.brabelia.query.mapping.tree.NodeConstants;
import com.brabelia.query.mapping.tree.QueryNode;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Reference;
import com.brabelia.query.sql.util.ElementCollector;
import com.brabelia.query.sql.visitor.ExpressionMappingVisitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parses and resolves the commands of mapping classes for the relate planning.
 */
public class RelateQueries {

    /**
     * @return the command of a mapping class: its rows, limited by the criteria of the document
     * element it fills, where the elements of the enclosing classes are references to them
     */
    public static QueryCommand createCommand(GroupDefinition definition, PlanningContext context)
        throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        QueryMetadataInterface metadata = context.getMetadata();
        StringBuffer sql = new StringBuffer("SELECT "); //$NON-NLS-1$
        List columns = metadata.getElementIDsInGroupID(metadata.getGroupID(definition.getName()));
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(metadata.getFullName(columns.get(i))); //$NON-NLS-1$ //$NON-NLS-2$
        }
        Query query = (Query)parseCommand(sql.append(" FROM ").append(definition.getName()).toString(), definition.getName(), context); //$NON-NLS-1$
        query.setCriteria(createCriteria(definition.getName(), false, context));
        return query;
    }

    /**
     * @param recursive true: the criteria of the first recursive element that the class fills, where
     * the candidate row is named &lt;class&gt;_R (renamed to the class here) and the class's own
     * elements name the enclosing row; false: those of the first element that is not recursive;
     * searched from the relate's mapping element down, then from each element that encloses it
     * @return the criteria, where the elements of the enclosing rows are references to them, or null
     */
    public static Criteria createCriteria(String group, boolean recursive, PlanningContext context)
        throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        String criteriaText = null;
        for (QueryNode node = QueryNode.findNode(context.getRoot(), QueryUtil.toPath(((PlanNode)context.relateInfos.iterator().next()).mappingPrefix)); criteriaText == null && node != null; node = node.getParent()) {
            criteriaText = findCriteria(node, group, recursive);
        }
        if (criteriaText == null) {
            return null;
        }
        String own = (recursive ? group + "_R" : group).toUpperCase() + '.'; //$NON-NLS-1$
        Criteria criteria = parseCriteria(criteriaText, context);
        Map references = new HashMap();
        for (Iterator i = ElementCollector.getElements(criteria, true).iterator(); i.hasNext();) {
            ElementSymbol element = (ElementSymbol)i.next();
            if (!element.getName().toUpperCase().startsWith(own)) {
                Reference reference = new Reference(references.size());
                ElementSymbol target = (ElementSymbol)element.clone();
                try {
                    ElementResolver.resolveElement(target, context.getMetadata());
                } catch (QueryResolverException e) {
                    throw new QueryPlannerException(e, e.getMessage());
                }
                reference.setTarget(target);
                reference.setExpression(new Constant(null, target.getType()));
                references.put(element, reference);
            }
        }
        ExpressionMappingVisitor.mapExpressions(criteria, new ExpressionMappingVisitor(references));
        for (Iterator i = ElementCollector.getElements(criteria, false).iterator(); recursive && i.hasNext();) {
            ElementSymbol element = (ElementSymbol)i.next();
            element.setName(group + element.getName().substring(own.length() - 1));
        }
        return criteria;
    }

    /** @return the criteria of the first element, recursive or not as asked, that the class fills */
    private static String findCriteria(QueryNode node, String group, boolean recursive) {
        if (group.equalsIgnoreCase((String)node.getProperty(NodeConstants.Props.DEFINING_GROUP)) && (node.getProperty(NodeConstants.Props.RECURSIVE) != null) == recursive) {
            return (String)node.getProperty(NodeConstants.Props.LEFT_CRITERIA);
        }
        for (Iterator i = node.getChildren().iterator(); i.hasNext();) {
            String criteria = findCriteria((QueryNode)i.next(), group, recursive);
            if (criteria != null) {
                return criteria;
            }
        }
        return null;
    }

    public static QueryCommand parseCommand(String sql, String group, PlanningContext context) throws QueryPlannerException {
        try {
            return (QueryCommand)new QueryParser().parseCommand(sql);
        } catch (QueryParserException e) {
            throw new QueryPlannerException(e, e.getMessage());
        }
    }

    public static Criteria parseCriteria(String criteria, PlanningContext context) throws QueryPlannerException {
        try {
            return new QueryParser().parseCriteria(criteria);
        } catch (QueryParserException e) {
            throw new QueryPlannerException(e, e.getMessage());
        }
    }

    public static void resolveCommand(QueryCommand command, PlanningContext context)
        throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        try {
            command.setResolved(false);
            QueryResolver.resolveCommand(command, context.getMetadata());
        } catch (QueryResolverException e) {
            throw new QueryPlannerException(e, e.getMessage());
        }
    }

    /** @return the resolved elements of the (resolved) group */
    public static List getElements(GroupSymbol group, QueryMetadataInterface metadata) throws QueryMetadataException, BrabeLiaComponentException {
        return ElementResolver.getGroupElements(group, metadata);
    }
}

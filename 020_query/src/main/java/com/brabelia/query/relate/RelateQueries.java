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
        String criteriaText = findCriteria(context.getRoot(), definition.getName());
        if (criteriaText != null) {
            Criteria criteria = parseCriteria(criteriaText, context);
            Map references = new HashMap();
            for (Iterator i = ElementCollector.getElements(criteria, true).iterator(); i.hasNext();) {
                ElementSymbol element = (ElementSymbol)i.next();
                if (!element.getName().toUpperCase().startsWith(definition.getName().toUpperCase() + '.')) {
                    Reference reference = new Reference(references.size());
                    ElementSymbol target = (ElementSymbol)element.clone();
                    try {
                        ElementResolver.resolveElement(target, metadata);
                    } catch (QueryResolverException e) {
                        throw new QueryPlannerException(e, e.getMessage());
                    }
                    reference.setTarget(target);
                    reference.setExpression(new Constant(null, target.getType()));
                    references.put(element, reference);
                }
            }
            ExpressionMappingVisitor.mapExpressions(criteria, new ExpressionMappingVisitor(references));
            query.setCriteria(criteria);
        }
        return query;
    }

    /** @return the criteria of the first element (not a recursive one) that the class fills */
    private static String findCriteria(QueryNode node, String group) {
        if (group.equalsIgnoreCase((String)node.getProperty(NodeConstants.Props.DEFINING_GROUP)) && node.getProperty(NodeConstants.Props.RECURSIVE) == null) {
            return (String)node.getProperty(NodeConstants.Props.LEFT_CRITERIA);
        }
        for (Iterator i = node.getChildren().iterator(); i.hasNext();) {
            String criteria = findCriteria((QueryNode)i.next(), group);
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

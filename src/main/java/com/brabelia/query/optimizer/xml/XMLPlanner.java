package com.brabelia.query.optimizer.xml;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryPlannerException;
import com.brabelia.metamodels.xml.XmlDocument;
import com.brabelia.metamodels.xml.XmlElement;
import com.brabelia.query.QueryPlugin;
import com.brabelia.query.analysis.AnalysisRecord;
import com.brabelia.query.mapping.tree.NodeConstants;
import com.brabelia.query.mapping.tree.QueryNode;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.optimizer.QueryOptimizer;
import com.brabelia.query.optimizer.capabilities.CapabilitiesFinder;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.processor.ProcessorPlan;
import com.brabelia.query.processor.xml.XMLPlan;
import com.brabelia.query.relate.MappingEntry;
import com.brabelia.query.relate.PlanningContext;
import com.brabelia.query.relate.QueryUtil;
import com.brabelia.query.relate.RelatePlanner;
import com.brabelia.query.resolver.QueryResolver;
import com.brabelia.query.rewriter.QueryRewriter;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.QueryCommand;
import com.brabelia.query.sql.lang.SubqueryFromClause;
import com.brabelia.query.sql.lang.GroupReference;
import com.brabelia.query.metadata.TempMetadataID;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.Reference;
import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.util.CriteriaSeparator;
import com.brabelia.query.sql.util.ReferenceCollector;
import com.brabelia.query.sql.util.ElementCollector;
import com.brabelia.query.sql.visitor.ExpressionMappingVisitor;
import com.brabelia.query.util.CommandContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plans a query of an XML document of the VDB: builds the document's mapping tree and plans the
 * query of each mapping class through the relational planner, with the criteria of the user's
 * query that name that class's elements.
 */
public class XMLPlanner {

    /**
     * @param command a parsed, not yet resolved, command
     * @return the plan that gives the document, or null when the command is no query of a document
     */
    public static ProcessorPlan planDocument(Command command, QueryMetadataInterface metadata, CapabilitiesFinder capFinder, CommandContext context)
        throws BrabeLiaComponentException, BrabeLiaProcessingException {
        XmlDocument document = getDocument(command, metadata);
        if (document == null) {
            return null;
        }
        GroupSymbol group = (GroupSymbol)((Query)command).getFrom().getGroups().get(0);
        QueryNode root = buildTree(document.getRoot());
        // mapping class (upper case) -> its criteria from the user's query
        Map classes = new LinkedHashMap();
        collectClasses(root, classes);
        Query query = (Query)command;
        // the values of the statement's parameters go into the criteria that the classes' queries are written from
        Map values = new HashMap();
        for (Iterator i = ReferenceCollector.getReferences(query).iterator(); i.hasNext();) {
            Reference reference = (Reference)i.next();
            values.put(reference, reference.getExpression());
        }
        PreOrderNavigator.doVisit(query, new ExpressionMappingVisitor(values), true);
        if (query.getCriteria() != null) {
            for (Iterator i = CriteriaSeparator.separate(query.getCriteria()).iterator(); i.hasNext();) {
                Criteria conjunct = (Criteria)i.next();
                String mappingClass = findClass(conjunct, classes);
                classes.put(mappingClass, (classes.get(mappingClass) == null ? "(" : classes.get(mappingClass) + " AND (") + conjunct + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }
        // mapping class (upper case) -> the ORDER BY of its rows, by the columns that the query's ORDER BY names
        Map orders = new HashMap();
        for (int i = 0; query.getOrderBy() != null && i < query.getOrderBy().getVariableCount(); i++) {
            String mappingClass = findClass(query.getOrderBy().getVariable(i), classes);
            orders.put(mappingClass, (orders.containsKey(mappingClass) ? orders.get(mappingClass) + ", " : " ORDER BY ") //$NON-NLS-1$ //$NON-NLS-2$
                + query.getOrderBy().getVariable(i).getShortName() + (query.getOrderBy().getOrderType(i) ? "" : " DESC")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // a relate(...) call in the select replaces the commands of the classes it relates
        PlanningContext planning = new PlanningContext(metadata, root, group.getName());
        Function relate = findFunction(query, "relate"); //$NON-NLS-1$
        RelatePlanner.planRelate(query, planning);
        if (planning.hasRelateInfo()) {
            // a recursive relate put a copy of its target after it: that copy is written in its place
            String target = QueryUtil.getElementName((ElementSymbol)relate.getArg(1), planning);
            RelatePlanner.markRelateWrapper(QueryNode.findNode(root, QueryUtil.toPath(target)), target, planning);
            collectClasses(root, classes);
            // relatesource(...) and relatetarget(...) in the select name elements of the relate
            for (Iterator i = query.getSelect().getSymbols().iterator(); i.hasNext();) {
                Object symbol = i.next();
                Expression expression = symbol instanceof ExpressionSymbol ? ((ExpressionSymbol)symbol).getExpression() : null;
                boolean isTarget = expression instanceof Function && ((Function)expression).getName().equalsIgnoreCase("relatetarget"); //$NON-NLS-1$
                if (isTarget || expression instanceof Function && ((Function)expression).getName().equalsIgnoreCase("relatesource")) { //$NON-NLS-1$
                    String reference = ((ElementSymbol)((Function)expression).getArg(0)).getName();
                    if (RelatePlanner.validateRelateReference(reference, planning, isTarget, !isTarget) && isTarget) {
                        RelatePlanner.rewriteRelateTarget(reference, planning);
                    }
                }
            }
            // the criteria on the related classes go into the relate's views
            Map mappings = new HashMap();
            for (Iterator i = classes.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                if (entry.getValue() != null) {
                    MappingEntry mapping = new MappingEntry();
                    mapping.criteria[0] = new QueryParser().parseCriteria((String)entry.getValue());
                    mapping.groups.add(entry.getKey());
                    // the criteria may name the class by its short name too
                    mapping.groups.add(((String)entry.getKey()).substring(((String)entry.getKey()).lastIndexOf('.') + 1));
                    mappings.put(entry.getKey(), mapping);
                }
            }
            RelatePlanner.mergeMappings(mappings, planning);
            RelatePlanner.propagateCriteria(mappings, planning);
        }
        XMLPlan plan = new XMLPlan(root);
        if (planning.hasRelateInfo()) {
            plan.setRelate(QueryNode.findNode(root, QueryUtil.toPath(QueryUtil.getElementName((ElementSymbol)relate.getArg(0), planning))),
                QueryNode.findNode(root, QueryUtil.toPath(QueryUtil.getElementName((ElementSymbol)relate.getArg(1), planning))));
        }
        for (Iterator i = classes.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            // the class that a recursive relate adds for its target (the class's name and _R) is ordered as that class
            Object ordered = orders.containsKey(entry.getKey()) || planning.getCommand((String)entry.getKey()) == null ? entry.getKey() : ((String)entry.getKey()).replaceFirst("_R$", ""); //$NON-NLS-1$ //$NON-NLS-2$
            String order = orders.containsKey(ordered) ? (String)orders.get(ordered) : ""; //$NON-NLS-1$
            if (planning.hasRelateInfo() && planning.getCommand((String)entry.getKey()) != null) {
                String sql = toSQL(planning.getCommand((String)entry.getKey()), planning);
                addClassPlan(plan, (String)entry.getKey(), sql + order, metadata, capFinder, context);
                continue;
            }
            StringBuffer sql = new StringBuffer("SELECT "); //$NON-NLS-1$
            List columns = metadata.getElementIDsInGroupID(metadata.getGroupID((String)entry.getKey()));
            for (int j = 0; j < columns.size(); j++) {
                sql.append(j > 0 ? ", " : "").append(metadata.getFullName(columns.get(j))); //$NON-NLS-1$ //$NON-NLS-2$
            }
            sql.append(" FROM ").append(entry.getKey()).append(entry.getValue() != null ? " WHERE " + entry.getValue() : "").append(order); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            addClassPlan(plan, (String)entry.getKey(), sql.toString(), metadata, capFinder, context);
        }
        return plan;
    }

    /** Plans the query of a mapping class through the relational planner. */
    private static void addClassPlan(XMLPlan plan, String mappingClass, String sql, QueryMetadataInterface metadata, CapabilitiesFinder capFinder, CommandContext context)
        throws BrabeLiaComponentException, BrabeLiaProcessingException {
        Command classQuery = new QueryParser().parseCommand(sql);
        QueryResolver.resolveCommand(classQuery, metadata);
        QueryRewriter.rewrite(classQuery, null, metadata, context);
        plan.addClassPlan(mappingClass, classQuery.getProjectedSymbols(),
            QueryOptimizer.optimizePlan(classQuery, metadata, null, capFinder, AnalysisRecord.createNonRecordingRecord(), context));
    }

    /**
     * @return the SQL of a command that the relate planning made: each group it made (a STGEN_
     * view) in a FROM clause is replaced by that view's command, named by its short name; the
     * criteria that still hold references (to rows of elements outside the relate, which the
     * processor applies row by row) are left out
     */
    private static String toSQL(QueryCommand command, final PlanningContext planning) {
        command = (QueryCommand)command.clone();
        final Set views = new HashSet();
        PreOrderNavigator.doVisit(command, new LanguageVisitor() {
            public void visit(Query query) {
                List clauses = query.getFrom().getClauses();
                for (int i = 0; i < clauses.size(); i++) {
                    GroupSymbol view = clauses.get(i) instanceof GroupReference ? ((GroupReference)clauses.get(i)).getGroup() : null;
                    QueryCommand definition = view != null && view.getMetadataID() instanceof TempMetadataID ? planning.getCommand(view.getName()) : null;
                    if (definition != null) {
                        definition = (QueryCommand)definition.clone();
                        definition.setOrderBy(null);
                        views.add(view.getName().toUpperCase());
                        clauses.set(i, new SubqueryFromClause(view.getName().substring(view.getName().lastIndexOf('.') + 1), definition));
                    }
                }
                if (query.getCriteria() != null) {
                    Criteria kept = null;
                    for (Iterator j = CriteriaSeparator.separate(query.getCriteria()).iterator(); j.hasNext();) {
                        Criteria conjunct = (Criteria)j.next();
                        if (ReferenceCollector.getReferences(conjunct).isEmpty()) {
                            kept = Criteria.combineCriteria(kept, conjunct);
                        }
                    }
                    query.setCriteria(kept);
                }
            }
        }, true);
        // the views are named by their short names
        PreOrderNavigator.doVisit(command, new LanguageVisitor() {
            public void visit(ElementSymbol element) {
                int dot = element.getName().lastIndexOf('.');
                if (dot > 0 && views.contains(element.getName().substring(0, dot).toUpperCase())) {
                    String group = element.getName().substring(0, dot);
                    element.setName(group.substring(group.lastIndexOf('.') + 1) + element.getName().substring(dot));
                }
            }
        }, true);
        return command.toString();
    }

    /** @return the document that the command queries, or null when it queries no document */
    public static XmlDocument getDocument(Command command, QueryMetadataInterface metadata) throws BrabeLiaComponentException {
        if (!(command instanceof Query) || ((Query)command).getFrom() == null || ((Query)command).getFrom().getGroups().size() != 1) {
            return null;
        }
        GroupSymbol group = (GroupSymbol)((Query)command).getFrom().getGroups().get(0);
        try {
            Object id = metadata.getGroupID(group.getDefinition() != null ? group.getDefinition() : group.getName());
            return id instanceof XmlDocument ? (XmlDocument)id : null;
        } catch (QueryMetadataException e) {
            return null;
        }
    }

    /** @return the mapping tree of the element and its descendants */
    public static QueryNode buildTree(XmlElement element) {
        QueryNode node = new QueryNode(element.getName());
        setProperty(node, NodeConstants.Props.DEFINING_GROUP, element.getMappingClass());
        setProperty(node, NodeConstants.Props.LEFT_CRITERIA, element.getCriteria());
        setProperty(node, NodeConstants.Props.ALIAS, element.getColumn());
        if (element.isRecursive()) {
            node.setProperty(NodeConstants.Props.RECURSIVE, Boolean.TRUE);
        }
        for (Iterator i = element.getChildren().iterator(); i.hasNext();) {
            node.addChild(buildTree((XmlElement)i.next()));
        }
        return node;
    }

    private static void setProperty(QueryNode node, Integer key, String value) {
        if (value != null) {
            node.setProperty(key, value);
        }
    }

    private static void collectClasses(QueryNode node, Map classes) {
        String group = (String)node.getProperty(NodeConstants.Props.DEFINING_GROUP);
        if (group != null && !classes.containsKey(group.toUpperCase())) {
            classes.put(group.toUpperCase(), null);
        }
        for (Iterator i = node.getChildren().iterator(); i.hasNext();) {
            collectClasses((QueryNode)i.next(), classes);
        }
    }

    /** @return the first call of the named function in the query's select, or null */
    private static Function findFunction(Query query, String name) {
        for (Iterator i = query.getSelect().getSymbols().iterator(); i.hasNext();) {
            Object symbol = i.next();
            if (symbol instanceof ExpressionSymbol && ((ExpressionSymbol)symbol).getExpression() instanceof Function
                && ((Function)((ExpressionSymbol)symbol).getExpression()).getName().equalsIgnoreCase(name)) {
                return (Function)((ExpressionSymbol)symbol).getExpression();
            }
        }
        return null;
    }

    /** @return the mapping class whose elements the criteria name first (in its subqueries too) */
    private static String findClass(LanguageObject criteria, Map classes) throws QueryPlannerException {
        for (Iterator e = ElementCollector.getElements(criteria, true).iterator(); e.hasNext();) {
            String name = ((ElementSymbol)e.next()).getName().toUpperCase();
            for (Iterator i = classes.keySet().iterator(); i.hasNext();) {
                String group = (String)i.next();
                if (name.startsWith(group + '.') || name.substring(0, Math.max(0, name.lastIndexOf('.'))).equals(group.substring(group.lastIndexOf('.') + 1))) {
                    return group;
                }
            }
        }
        throw new QueryPlannerException(QueryPlugin.Util.getString("XMLPlanner.no_mapping_class", criteria)); //$NON-NLS-1$
    }
}

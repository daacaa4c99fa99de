package com.brabelia.query.planner.build;

import com.brabelia.api.exception.query.QueryPlannerException;
import com.brabelia.core.util.Assertion;
import com.brabelia.query.execution.ExecutionPlugin;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.lang.JoinType;
import com.brabelia.query.plannodes.NodeConstants.Info;
import com.brabelia.query.plannodes.NodeFactory;
import com.brabelia.query.plannodes.NodeTypes.TypeId;
import com.brabelia.query.plannodes.PlanNode;
import com.brabelia.query.plannodes.PlanTreeUtil;
import com.brabelia.query.sql.lang.Clause;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.CompoundCriteria;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.FromClause;
import com.brabelia.query.sql.lang.GroupBy;
import com.brabelia.query.sql.lang.Limit;
import com.brabelia.query.sql.lang.Option;
import com.brabelia.query.sql.lang.OrderBy;
import com.brabelia.query.sql.lang.StoredProcedure;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.QueryCommand;
import com.brabelia.query.sql.lang.Select;
import com.brabelia.query.sql.lang.SetQuery;
import com.brabelia.query.sql.symbol.AliasSymbol;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.Reference;
import com.brabelia.query.sql.symbol.SingleElementSymbol;
import com.brabelia.query.sql.util.ElementCollector;
import com.brabelia.query.sql.util.GroupCollector;
import com.brabelia.query.sql.util.SubqueryCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p> This class is responsible for building atomic or subquery plans by calling the
 * appropriate method to build the plan.</p>
*/
public final class PlanBuilder {

	/**
	 * Hide constructor
	 */
	private PlanBuilder() { 
	}

	/**
	 * Method called to begin building a plan for the given command.
	 * @param command Command to build plan for 
	 * @param parent planning hints collected while building the plan
	 * @param metadata metadata
	 * @return PlanNode structure for command
	 * @throws QueryPlannerException if an error occurs while building plan
	 */
	public static PlanNode buildPlan(Command command, PlanHints parent, QueryMetadataInterface  metadata) throws QueryPlannerException {
		if(command.getType() == Command.TYPE_QUERY) {
			return buildSelectPlan(command, parent, metadata);
		} else if (command.getType() == Command.TYPE_INSERT
					|| command.getType() == Command.TYPE_UPDATE
					|| command.getType() == Command.TYPE_DELETE) {
			// The set-operation flag is recorded here because buildUpdatePlan never reads or
			// updates the hints itself.
			parent.isSetOp = true;
			return buildUpdatePlan(command, parent);
		} else if (command.getType() == Command.TYPE_STORED_PROCEDURE) {
			return buildProcedurePlan(command, parent);
		} else {
            throw new QueryPlannerException(ExecutionPlugin.Util.getString("ERR.015.004.0005", command.getClass().getName())); //$NON-NLS-1$
		}

	}

	/**
	 * Build plan for an insert, update or delete
	 * @param command insert, update or delete command
	 * @param parent planning hints
	 * @return Plan for the command
	 * @throws QueryPlannerException If an error occurs while building plan
	 */
    static PlanNode buildUpdatePlan(Command command, PlanHints parent) throws QueryPlannerException {
        // generate a PROJECT node over the whole command
        PlanNode projectNode = NodeFactory.createNode(TypeId.PROJECT);
        // The same group collection is given to both the top node and its source child, so the two
        // nodes report identical groups.
        Collection groupNames = GroupCollector.getGroups(command, false);
        projectNode.addGroups(groupNames);

        // get output symbols for this plan
        List projectedSymbols = command.getProjectedSymbols();
        projectNode.setProperty(Info.OUTPUT_COLUMNS, projectedSymbols);
        projectNode.setProperty(Info.SELECT_COLUMNS, projectedSymbols);

        // create a SOURCE node to use as the child of the project node
        PlanNode sourceNode = NodeFactory.createNode(TypeId.SOURCE);
        // The command is stored under both SOURCE_QUERY and COMMAND. The procedure plan below
        // stores it only under COMMAND.
        sourceNode.setProperty(Info.SOURCE_QUERY, command);
        sourceNode.setProperty(Info.COMMAND, command);
        sourceNode.addGroups(groupNames);

        // connect source node to the project node as its child
        PlanTreeUtil.prependChild(projectNode, sourceNode);

        return projectNode;
    } 
    
    /**
     * Build a SOURCE node for the procedure beneath a PROJECT node.
     * @param command procedure command
     * @param parent planning hints
     * @return Plan for the procedure
     * @throws QueryPlannerException if an error occurs while building plan
     */
    static PlanNode buildProcedurePlan(Command command, PlanHints parent)
        throws QueryPlannerException {
        StoredProcedure procCommand = (StoredProcedure) command;
        PlanNode projectNode = NodeFactory.createNode(TypeId.PROJECT);
        List projectedSymbols = procCommand.getProjectedSymbols();
        projectNode.setProperty(Info.OUTPUT_COLUMNS, projectedSymbols);
        projectNode.setProperty(Info.SELECT_COLUMNS, projectedSymbols);

        PlanNode sourceNode = NodeFactory.createNode(TypeId.SOURCE);
        sourceNode.setProperty(Info.COMMAND, procCommand);
        sourceNode.addGroup(procCommand.getGroup());

        // connect source node to the project node as its child
        PlanTreeUtil.prependChild(projectNode, sourceNode);
        return projectNode;
    }

	/**
	 * Build plan for select query
	 * @param command select command
	 * @param parent planning hints
	 * @return Plan for select query
	 * @throws QueryPlannerException if an error occurs while building plan
	 */
	static PlanNode buildSelectPlan(Command command, PlanHints parent, QueryMetadataInterface  metadata)
        throws QueryPlannerException {
                
        // Every command reaching this method must be a QueryCommand, or this cast throws
        // ClassCastException. Anything that is not a Query is then cast to SetQuery.
        Option option = ( (QueryCommand)command ).getOption();
        if ( option != null ) {
            // Branches of a set operation share this hints object, so dependent and not-dependent
            // groups from every branch's option accumulate together.
            parent.addDependentGroups(option.getDependentGroups());
            parent.addNotDependentGroups(option.getNotDependentGroups());
        }
        
        PlanNode current = null;
        if ( command instanceof Query ) {
            current = buildFromPlan( (Query) command, parent, metadata );
        } else {
            current = buildSetOpPlan( (SetQuery) command, parent, metadata );
        }

        List originalSymbols = command.getProjectedSymbols();
        // Output columns are clones of the projected symbols rather than the command's own symbol
        // objects.
        List outputColumns = new ArrayList(originalSymbols.size());

        // Clone the original symbols to use them as the output columns
        Iterator iter = originalSymbols.iterator();
        while (iter.hasNext()) {
            SingleElementSymbol symbol = (SingleElementSymbol) iter.next();
            outputColumns.add(symbol.clone());
        }

        // This replaces any OUTPUT_COLUMNS on whichever node ended up on top, which may be a
        // limit, offset or order-by node instead of the project node.
        current.setProperty(Info.OUTPUT_COLUMNS, outputColumns);
        return current;
    }
	
    /**
     * Build a plan for a set operation recursively
     * @param query the set operation to plan
     * @param parent planning hints
     * @return Plan for query
     * @throws QueryPlannerException if an error occurs while building plan
     */
    private static PlanNode buildSetOpPlan( SetQuery query,
                                            PlanHints parent,  QueryMetadataInterface  metadata )
        throws QueryPlannerException {
        PlanNode current = null;
        
        parent.hasUnion = true;
        
        Iterator queryIter = query.getQueries().iterator();
        
        // There is one ALL flag between each two neighbouring commands; each flag is read with the
        // command to its right.
        Iterator allIter = query.getAllFlags().iterator();
        
        while (queryIter.hasNext()) {
            QueryCommand rightQuery = (QueryCommand)queryIter.next();
            
            // The tree is built left-deep. For A UNION B UNION ALL C the result is ((A,B),C), and
            // the outer node takes C's flag. With no commands, current stays null, and
            // buildSelectPlan then dereferences it.
            if (current == null) {
                current = buildSelectPlan(rightQuery, parent, metadata);
                continue;
            }
            
            PlanNode left = current;
            PlanNode right = buildSelectPlan( rightQuery, parent, metadata );
            Boolean all = (Boolean)allIter.next();
            
            current = NodeFactory.createNode(TypeId.SET_OPERATION);
            // Every set-operation node built from this query gets the same operation type.
            current.setProperty(Info.SET_OP_TYPE, new Integer(query.getOperation()));
            current.setProperty(Info.IS_ALL, all);
            current.addLastChild(left);
            current.addLastChild(right);
            
            // The children were attached with addLastChild, so their parent links are set here
            // explicitly.
            left.setParent(current);
            right.setParent(current);
            
            // A set-operation node covers the union of the groups from both sides.
            current.addGroups(left.getGroups());
            current.addGroups(right.getGroups());
        }
        
        if ( query.getOrderBy() != null ) {
            // Ordering goes above the set operation and below any limit, so rows are sorted before
            // they are counted.
            current = buildSortNode(current, query.getOrderBy());
        }
        
        if (query.getLimit() != null) {
            current = buildLimitNode(current, query.getLimit());
            parent.hasLimit = true;
        }
        return current;
    }

	/**
	 * Builds plan for the from clause recursively
	 * @param query query to plan
	 * @param parent planning hints
	 * @return PlanNode structure for the from clause plan
	 * @throws QueryPlannerException if an error occurs while building plan
	 */
    private static PlanNode buildFromPlan( Query query, PlanHints parent, QueryMetadataInterface  metadata )
        throws QueryPlannerException {

        // determine parse info
        PlanNode current = null;
        if(query.getFrom() != null) {

            // determine relational tree information
            List groupNodesList = toGroupNodes(query.getFrom());
            // Two or more groups are joined. Exactly one group is used directly as the source
            // node. An empty group list makes get(0) throw IndexOutOfBoundsException.
            if(groupNodesList.size() > 1) {
                // build a join
                current = buildJoinNode(groupNodesList, query.getFrom());
                parent.hasJoin = true;
            } else {
                // there is no join node apparently
                current = (PlanNode) groupNodesList.get(0);
            }

            // stop at the first physical group whose model does not support the capability
            Iterator gs = current.getGroups().iterator();
            while (gs.hasNext()) {
            	GroupSymbol group = (GroupSymbol)gs.next();
            	try {
					// Virtual groups are skipped. The flag is overwritten for each physical group
					// until one lacks support. With no physical groups, the earlier value of the
					// flag stays.
					if (metadata.isVirtualGroup(group.getMetadataID())) {
						continue;
					}
					parent.hasUnsupportedSource = !metadata.modelSupports(metadata.getModelID(group.getMetadataID()), QueryMetadataInterface.MODEL_SUPPORTS_QUERY);
					if (parent.hasUnsupportedSource) {
						break;
					}
				} catch (Exception e) {
					// Any metadata failure is wrapped with an empty message and the original
					// exception kept as the cause.
					throw new QueryPlannerException(e, ""); //$NON-NLS-1$
				}
            }

            // build any select logic

            if ( query.getCriteria() != null || hasSubqueryCriteria(query.getSelect()) ) {
                current = buildCriteriaNode(current, query, parent);
            }

            // build Grouping, above the WHERE criteria
            if(query.getGroupBy() != null) {
                current = buildGroupNode(current, query.getGroupBy());
                parent.hasGroupBy = true;
            }

            // build Having
            if(query.getHaving() != null) {
                current = buildGroupNode(current, query.getHaving());
                // HAVING is a select node above the group node, flagged IS_FLAGGED to tell it
                // from the WHERE criteria.
                current.setProperty(Info.IS_FLAGGED, Boolean.TRUE);
            }

            // Any correlated criterion in the FROM clause, including one nested in a compound
            // criterion, sets the correlated hint.
            Iterator critIter = query.getFrom().getCriteria().iterator();
            while(critIter.hasNext()) {
                markCorrelated((Criteria)critIter.next(), parent);
            }
        }

        // build projection logic
        PlanNode projectNode = buildProjectNode(current, query.getSelect());

        // build Distinct
        if(query.getSelect().isDistinct()) {
            // The stack from bottom to top is project, distinct, order by, offset, limit, and then
            // the INTO wrapper.
            current = buildDistinctNode(projectNode);
        } else {
            current = projectNode;
        }

        // build ORDER BY
        if(query.getOrderBy() != null) {
            current = buildSortNode(current, query.getOrderBy());
        }

        // build LIMIT
        if (query.getLimit() != null) {
            current = buildLimitNode(current, query.getLimit());
            parent.hasLimit = true;
        }

        // build INTO
        if(query.getInto() != null) {

            // get project node
            PlanNode innerProjectNode = current;
            // This walks first children down from the top node. Distinct, order-by, offset and
            // limit nodes each have a single child, so the project node built above is the first
            // one of this type reached.
            while(innerProjectNode.getType() != TypeId.PROJECT) {
                innerProjectNode = innerProjectNode.getFirstChild();
            }

            // use the select columns as the output columns of the project node
            innerProjectNode.setProperty(Info.OUTPUT_COLUMNS, innerProjectNode.getProperty(Info.SELECT_COLUMNS));
            PlanNode sourceNode = null;
            List fromGroups = null;

            // create a source node above the current plan
            PlanNode child = null;
            sourceNode = NodeFactory.createNode(TypeId.SOURCE);

            // map each select symbol to itself
            List elements = query.getProjectedSymbols();
            Map elementMap = new HashMap();

            // populate the map
            for(int i=0; i<elements.size(); i++) {
                SingleElementSymbol symbol = (SingleElementSymbol) elements.get(i);
                // Each select symbol maps to itself.
                elementMap.put(symbol, symbol);
            }

            // store the map in the source node
            sourceNode.setProperty(Info.PREDICATE_MAP, elementMap);

            // child is previous current node
            child = current;

            // set the reference to previous current
            current = sourceNode;

            // add child
            PlanTreeUtil.prependChild(current, child);

            FromClause from = null;
            // Groups are added to the new nodes only when a FROM clause exists. Otherwise neither
            // node carries groups.
            if(query.getFrom() != null) {
                from = query.getFrom();
                fromGroups = from.getGroups();
                current.addGroups(fromGroups);
            }

            // add a project node to filter out the projected symbols
            projectNode = NodeFactory.createNode(TypeId.PROJECT);

            List projectedSymbols = query.getProjectedSymbols();
            projectNode.setProperty(Info.OUTPUT_COLUMNS, projectedSymbols);
            projectNode.setProperty(Info.SELECT_COLUMNS, projectedSymbols);

            // add the into group and then connect nodes
            projectNode.setProperty(Info.INTO_GROUP, query.getInto().getGroup());

            if(fromGroups != null) {
                projectNode.addGroups(fromGroups);
            }

            child = current;

            PlanTreeUtil.prependChild(projectNode, child);
            current = projectNode;
        }

        return current;
    }

	/**
	 * Create group nodes for each instance in a from clause, the lowest level
     * nodes of plan.
     * @param from from clause object
	 * @return List of group nodes
	 */
	private static List toGroupNodes(FromClause from) {

		List groups = from.getGroups();
		List groupNodes = new LinkedList();
		
		Iterator iter = groups.iterator();
		while(iter.hasNext()) {
			GroupSymbol group = (GroupSymbol) iter.next();
			// Each source node holds one group, in FROM clause order, and has no parent until it
			// is linked.
			PlanNode node = NodeFactory.createNode(TypeId.SOURCE);
			node.addGroup(group);
			groupNodes.add(node);
		}

		return groupNodes;
	}
	
    /**
     * Create Join node to join together the groups represented by
     * child nodes.
     * @param childNodes Child nodes
     * @param from a from clause object
     * @return Join node
     */
    private static PlanNode buildJoinNode(List childNodes, FromClause from) {

        PlanNode node = NodeFactory.createNode(TypeId.JOIN);
        // The whole FromClause object is stored as the criteria, and the join type is always inner here.
        node.setProperty(Info.FROM_CLAUSE, from);
        node.setProperty(Info.JOIN_TYPE, JoinType.JOIN_INNER);

        Iterator nodeIter = childNodes.iterator();
        while(nodeIter.hasNext()) {
            PlanNode child = (PlanNode) nodeIter.next();
            // Parent links are set first, then all children are attached in their original order.
            child.setParent(node);
        }

        node.addChildren(childNodes);

        node.addGroups(from.getGroups());
        
        return node;
    }

    /**
     * Create a Group node for a group clause (groupby or having)
     * @param node PlanNode to link to
     * @param groupClause Group clause object
     * @return Group node
     */
    private static PlanNode buildGroupNode(PlanNode node, Clause groupClause) throws QueryPlannerException {
        PlanNode groupNode = NodeFactory.createNode(groupClause instanceof GroupBy ? TypeId.GROUP : TypeId.SELECT);
        groupNode.setProperty(groupClause instanceof GroupBy ? Info.GROUP_CLAUSE : Info.SELECT_CRITERIA, groupClause instanceof GroupBy ? ((GroupBy) groupClause).getSymbols() : groupClause);
        Collection elements = ElementCollector.getElements(groupClause, true);
        // The node's groups are the distinct groups of the elements collected from the clause.
        Collection groupNames = collectGroupNames(elements);
        groupNode.addGroups(groupNames);

        PlanTreeUtil.prependChild(groupNode, node);
        
        return groupNode;
    }

    /**
     * @param select
     * @return true if there are subqueries in the criteria
     */
    private static boolean hasSubqueryCriteria(Select select) {
        Collection subqueryContainers = SubqueryCollector.getSubqueries(select, true);

        return (subqueryContainers.size() > 0);
    }

    /**
     * Add a Criteria Node above the given node.
     * @param node PlanNode to link to
     * @param command root command
     * @param parent planning hints
     * @return Criteria node
     */
    private static PlanNode buildCriteriaNode(PlanNode node, Query command, PlanHints parent) {
        PlanNode selectNode = NodeFactory.createNode(TypeId.SELECT);

        Criteria criteria = command.getCriteria();
        if (criteria != null) {
            selectNode.setProperty(Info.SELECT_CRITERIA, criteria);
        }

        selectNode.addGroups(node.getGroups());
        PlanTreeUtil.prependChild(selectNode, node);
        
        parent.hasCriteria = true;

        return selectNode;
    }

    /**
     * Add a node for the columns and flags of the given order by
     * @param node PlanNode to link to
     * @param orderBy order by clause
     * @return the new node
     */
    private static PlanNode buildSortNode(PlanNode node, OrderBy orderBy) {
        PlanNode sortNode = NodeFactory.createNode(TypeId.SORT);
        
        List projectCols = orderBy.getVariables();
        
        // An order by with no variable list fails this assertion.
        Assertion.isNotNull(projectCols);

        List viewElements = new ArrayList(projectCols.size());
        Iterator iter = projectCols.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof AliasSymbol) {
                AliasSymbol elem = (AliasSymbol) obj;
                obj = elem.getSymbol();
            }
            viewElements.add(obj);
        }
        // The column list is stored as given, aliases included.
        sortNode.setProperty(Info.SORT_ORDER, projectCols);
        sortNode.setProperty(Info.ORDER_TYPES, orderBy.getTypes());

        Collection elements = ElementCollector.getElements(orderBy, false);
        Collection groupNames = collectGroupNames(elements);
        sortNode.addGroups(groupNames);
        
        PlanTreeUtil.prependChild(sortNode, node);

        return sortNode;
    }

    /**
     * Add Offset and Limit nodes to enforce row limits
     * @param node PlanNode to link to
     * @return Limit node
     */
    private static PlanNode buildLimitNode(PlanNode node, Limit limit) {
        PlanNode result = node;
        if (limit.getOffset() != null) {
            Expression offsetSymbol = limit.getOffset();
            int offsetValue = 0;
            // The offset must be a Constant holding an Integer, or a Reference wrapping one.
            // Anything else throws ClassCastException.
            if (offsetSymbol instanceof Reference) {
                offsetValue = ((Integer)((Constant)((Reference) offsetSymbol).getExpression()).getValue()).intValue();
            } else {
                offsetValue = ((Integer)((Constant)offsetSymbol).getValue()).intValue();
            }
            // No offset node is added for an offset of 0 or less.
            if (offsetValue > 0) {
                PlanNode offsetNode = NodeFactory.createNode(TypeId.TUPLE_OFFSET);
                offsetNode.setProperty(Info.OFFSET, offsetSymbol);
                
                offsetNode.addGroups(node.getGroups());
        
                PlanTreeUtil.prependChild(offsetNode, node);
                result = offsetNode;
            }
        }
        
        // The row limit must be non-null, with the same Constant or Reference shape as the offset.
        Expression limitSymbol = limit.getRowLimit();
        int limitValue = 0;
        if (limitSymbol instanceof Reference) {
            limitValue = ((Integer)((Constant)((Reference) limitSymbol).getExpression()).getValue()).intValue();
        } else {
            limitValue = ((Integer)((Constant)limitSymbol).getValue()).intValue();
        }
        // A negative limit adds no node. For offset 0 with LIMIT 10, only a limit node sits over
        // the input.
        if (limitValue < 0) {
            return result;
        }
        PlanNode limitNode = NodeFactory.createNode(TypeId.TUPLE_LIMIT);
        limitNode.setProperty(Info.LIMIT, limitSymbol);
        
        // When an offset node was added, the limit goes above it and takes its groups.
        limitNode.addGroups(result.getGroups());

        PlanTreeUtil.prependChild(limitNode, result);

        return limitNode;
    }

    /**
     * Add a Distinct node, if needed, for SELECT clause
     * @param node PlanNode to link to
     * @return Distinct node
     */
    private static PlanNode buildDistinctNode(PlanNode node) {
        PlanNode distinctNode = NodeFactory.createNode(TypeId.DUP_REMOVAL);
            
        PlanTreeUtil.prependChild(distinctNode, node);
        
        return distinctNode;
    }

    /**
     * Add Project Node containing projected symbols for SELECT clause
     * @param node PlanNode to link to
     * @param command select clause
     * @return Project node
     */
    private static PlanNode buildProjectNode(PlanNode node, Select command) {
        PlanNode projectNode = NodeFactory.createNode(TypeId.PROJECT);

        List projectedSymbols = command.getProjectedSymbols();
        projectNode.setProperty(Info.SELECT_COLUMNS, projectedSymbols);

        Collection elements = ElementCollector.getElements(command, true);
        Collection groupNames = collectGroupNames(elements);
        projectNode.addGroups(groupNames);

        PlanTreeUtil.prependChild(projectNode, node);

        return projectNode;
    }

    /** 
     * Get the unique groups that the given elements refer to
     * @param elements
     * @return Set of groups
     */
    private static Set collectGroupNames(Collection elements) {
		
		Set groups = new HashSet();
		
        Iterator elementIter = elements.iterator();
		while(elementIter.hasNext()) {
			// Every collected element must be an ElementSymbol. The set keeps each group once.
			ElementSymbol symbol = (ElementSymbol) elementIter.next();
            groups.add(symbol.getGroupSymbol());
		}

		return groups;
	}

    /** 
     * Mark the hints when the criteria or any of its parts is correlated
     * @param crit
     */
    private static void markCorrelated(Criteria crit, PlanHints parent) {
        // A correlated criterion sets the hint without descending further. Only compound criteria
        // are searched recursively.
        if (crit.isCorrelated()) {
            parent.hasCorrelated = true;
        } else if (crit instanceof CompoundCriteria) {
            CompoundCriteria ccrit = (CompoundCriteria)crit;
            markCorrelated(ccrit.getLeftCriteria(), parent);
            markCorrelated(ccrit.getRightCriteria(), parent);
        }
    }

}

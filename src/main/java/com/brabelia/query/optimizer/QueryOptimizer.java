/*
 * Converts a resolved and rewritten command into a ProcessorPlan. optimizePlan first replaces an
 * insert, update or delete on a virtual group with that view's update procedure. It then builds
 * one of three plans: a ProcedurePlan with a plan for each command in the procedure's blocks, a
 * lone access node for a plain insert into a temporary group, or a relational plan. For the
 * relational plan, the RelationalPlanner produces a plan tree and convert walks it, building
 * processing nodes numbered from the instance's nodeID counter. Subqueries outside the FROM clause
 * are planned recursively by the same method and attached to the result.
 */
package com.brabelia.query.optimizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryParserException;
import com.brabelia.api.exception.query.QueryPlannerException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.api.exception.query.QueryValidatorException;
import com.brabelia.core.id.IDGenerator;
import com.brabelia.query.analysis.AnalysisRecord;
import com.brabelia.query.dependent.DependentAccessNode;
import com.brabelia.query.dependent.DependentFeederNode;
import com.brabelia.query.dependent.DependentProjectNode;
import com.brabelia.query.dependent.DuplicateRemovalNode;
import com.brabelia.query.dependent.GroupingNode;
import com.brabelia.query.dependent.LimitNode;
import com.brabelia.query.dependent.ProcessingNode;
import com.brabelia.query.dependent.ProjectionNode;
import com.brabelia.query.dependent.ResultCache;
import com.brabelia.query.dependent.SelectNode;
import com.brabelia.query.dependent.SortNode;
import com.brabelia.query.execution.ExecutionPlugin;
import com.brabelia.query.join.AccessNode;
import com.brabelia.query.join.HashJoinNode;
import com.brabelia.query.join.JoinNode;
import com.brabelia.query.join.MergeJoinNode;
import com.brabelia.query.join.NestedLoopJoinNode;
import com.brabelia.query.join.UnionAllNode;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.metadata.TempMetadataID;
import com.brabelia.query.optimizer.capabilities.CapabilitiesFinder;
import com.brabelia.query.optimizer.plan.join.JoinStrategy;
import com.brabelia.query.optimizer.relational.RelationalPlanner;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.plannodes.NodeConstants.Info;
import com.brabelia.query.plannodes.NodeFactory;
import com.brabelia.query.plannodes.NodeTypes.TypeId;
import com.brabelia.query.plannodes.NodeTypes;
import com.brabelia.query.plannodes.PlanNode;
import com.brabelia.query.plannodes.PlanTreeUtil;
import com.brabelia.query.processor.ProcessorPlan;
import com.brabelia.query.processor.RelationalPlan;
import com.brabelia.query.processor.proc.ProcedurePlan;
import com.brabelia.query.resolver.QueryResolver;
import com.brabelia.query.resolver.util.ResolverUtil;
import com.brabelia.query.rewriter.QueryRewriter;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.Delete;
import com.brabelia.query.sql.lang.ExistsCriteria;
import com.brabelia.query.sql.lang.Insert;
import com.brabelia.query.sql.lang.JoinType;
import com.brabelia.query.sql.lang.Select;
import com.brabelia.query.sql.lang.SetQuery;
import com.brabelia.query.sql.lang.SubqueryCompareCriteria;
import com.brabelia.query.sql.lang.SubqueryFromClause;
import com.brabelia.query.sql.lang.SubquerySetCriteria;
import com.brabelia.query.sql.lang.Update;
import com.brabelia.query.sql.proc.AssignmentStatement;
import com.brabelia.query.sql.proc.Block;
import com.brabelia.query.sql.proc.CommandStatement;
import com.brabelia.query.sql.proc.CreateUpdateProcedureCommand;
import com.brabelia.query.sql.proc.IfStatement;
import com.brabelia.query.sql.proc.LoopStatement;
import com.brabelia.query.sql.proc.Statement;
import com.brabelia.query.sql.proc.WhileStatement;
import com.brabelia.query.sql.symbol.AggregateSymbol;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.ScalarSubquery;
import com.brabelia.query.sql.symbol.SingleElementSymbol;
import com.brabelia.query.sql.util.ElementCollector;
import com.brabelia.query.sql.util.GroupCollector;
import com.brabelia.query.sql.util.SubqueryCollector;
import com.brabelia.query.util.CommandContext;

/**
 * Turns a resolved and rewritten command into the plan that the processor runs: the relational
 * planner's optimized plan tree, converted into processing nodes.
 */
public final class QueryOptimizer {

    /**
     * Passed as the first constructor argument to the batched insert node and to the union node,
     * the two nodes built without an id from nodeID.
     */
    private static final int BATCH_SIZE = 100;

    private final QueryMetadataInterface metadata;
    /**
     * Elements that RelationalPlanner.collectNeededElements found in the plan tree; every access
     * query this converter builds through buildAccessQuery is given them.
     */
    private final Collection neededElements;
    /**
     * Last id handed out; each numbered node takes ++nodeID, so ids start at 1 within one
     * converter. Nodes that break out of the switch in convert take their id before their children
     * are converted, so such a parent's id is lower than its children's.
     */
    private int nodeID;
    // what planning the subqueries of a select list takes
    private final IDGenerator idGenerator;
    private final CapabilitiesFinder capFinder;
    private final AnalysisRecord analysisRecord;
    private final CommandContext context;

    /**
     * Instances are made only inside optimizePlan, one per plan tree, after the needed elements of
     * that tree have been collected.
     */
    private QueryOptimizer(QueryMetadataInterface metadata, Collection neededElements, IDGenerator idGenerator,
                           CapabilitiesFinder capFinder, AnalysisRecord analysisRecord, CommandContext context) {
        this.metadata = metadata;
        this.neededElements = neededElements;
        this.idGenerator = idGenerator;
        this.capFinder = capFinder;
        this.analysisRecord = analysisRecord;
        this.context = context;
    }

    /**
     * Recursive: commands inside a procedure, the query of an insert into a view, and every
     * non-FROM subquery are planned by calling this method again with the same metadata, id
     * generator, capabilities finder, analysis record and context.
     */
    public static ProcessorPlan optimizePlan(Command command, QueryMetadataInterface metadata, IDGenerator idGenerator,
                                             CapabilitiesFinder capFinder, AnalysisRecord analysisRecord, CommandContext context)
        throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        // Null for anything but an insert, update or delete, so the && below stops before metadata
        // is asked about a group.
        GroupSymbol target = getUpdateTarget(command);
        if (target != null && metadata.isVirtualGroup(target.getMetadataID())) {
            // command is reassigned, so the branches below and the subquery collection at the end
            // work on the procedure rather than the user's command.
            command = getUpdateProcedure(command, target, metadata, context);
        }
        ProcessorPlan result;
        if (command instanceof CreateUpdateProcedureCommand) {
            ProcedurePlan procedurePlan = new ProcedurePlan((CreateUpdateProcedureCommand) command);
            addCommandPlans(procedurePlan, ((CreateUpdateProcedureCommand) command).getBlock(), metadata, idGenerator, capFinder, analysisRecord, context);
            // the query of an insert into the view gives the procedure its rows
            Command user = ((CreateUpdateProcedureCommand) command).getUserCommand();
            // The query that supplies an insert's rows gets its own plan, keyed in the procedure
            // plan by that query.
            if (user instanceof Insert && ((Insert) user).getQueryExpression() != null) {
                procedurePlan.addCommandPlan(((Insert) user).getQueryExpression(), optimizePlan(((Insert) user).getQueryExpression(), metadata, idGenerator, capFinder, analysisRecord, context));
            }
            result = procedurePlan;
        } else if (isTempGroupCommand(command) && ((Insert) command).getQueryExpression() == null) {
            // a procedure serves the inserts into its temporary groups itself
            AccessNode access = new AccessNode(1);
            access.setCommand(command);
            access.setModelName(GroupSymbol.TEMP_GROUP_PREFIX);
            access.setElements(command.getProjectedSymbols());
            result = new RelationalPlan(access);
        } else {
            // an insert of the rows of a query that reads other models than the target's, or into a temporary group: the query is run here
            boolean insertRows = command instanceof Insert && ((Insert) command).getQueryExpression() != null && (getModelIDs(command, metadata).size() > 1 || isTempGroupCommand(command));
            // With insertRows the planner sees only the query expression; the target group is
            // handled by insertRows below.
            PlanNode plan = RelationalPlanner.generatePlan(insertRows ? ((Insert) command).getQueryExpression() : command, metadata, capFinder, analysisRecord, context);
            // The needed elements must come from this same tree before convert runs, because the
            // access queries it builds are limited to them.
            QueryOptimizer converter = new QueryOptimizer(metadata, RelationalPlanner.collectNeededElements(plan), idGenerator, capFinder, analysisRecord, context);
            ProcessingNode root = converter.convert(plan);
            result = new RelationalPlan(insertRows ? converter.insertRows((Insert) command, root) : root);
        }
        // the subqueries that the processor evaluates, each with its own plan
        for (Iterator iter = SubqueryCollector.getSubqueries(command, true).iterator(); iter.hasNext();) {
            Object container = iter.next();
            if (!(container instanceof SubqueryFromClause)) {
                // Any container that is none of the first three kinds is cast to ScalarSubquery.
                Command subquery = container instanceof SubquerySetCriteria ? ((SubquerySetCriteria) container).getCommand()
                    : container instanceof ExistsCriteria ? ((ExistsCriteria) container).getCommand()
                    : container instanceof SubqueryCompareCriteria ? ((SubqueryCompareCriteria) container).getCommand()
                    : ((ScalarSubquery) container).getCommand();
                // The subquery is planned by the full method, so subqueries nested inside it
                // attach to its own plan rather than this one.
                result.addSubqueryPlan(subquery, optimizePlan(subquery, metadata, idGenerator, capFinder, analysisRecord, context));
            }
        }
        return result;
    }

    /**
     * optimizePlan treats the null result as "no target" and skips the view lookup.
     */
    private static GroupSymbol getUpdateTarget(Command command) {
        return command instanceof Insert ? ((Insert) command).getGroup() : command instanceof Update ? ((Update) command).getGroup()
            : command instanceof Delete ? ((Delete) command).getGroup() : null;
    }

    /**
     * The update procedure of a view for an insert, update or delete on it, resolved and rewritten.
     */
    private static Command getUpdateProcedure(Command command, GroupSymbol view, QueryMetadataInterface metadata, CommandContext context)
        throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        Object viewID = view.getMetadataID();
        // Called only with an Insert, Update or Delete; anything that is not an Insert or an
        // Update gets the delete plan.
        String text = command instanceof Insert ? metadata.getInsertPlan(viewID)
            : command instanceof Update ? metadata.getUpdatePlan(viewID) : metadata.getDeletePlan(viewID);
        // No text means the view defines no procedure for this kind of change, and the command
        // cannot be planned.
        if (text == null) {
            throw new QueryPlannerException(ExecutionPlugin.Util.getString("QueryOptimizer.no_update_procedure", command)); //$NON-NLS-1$
        }
        try {
            // The stored text must parse to a CreateUpdateProcedureCommand for this cast to hold.
            CreateUpdateProcedureCommand procedure = (CreateUpdateProcedureCommand) new QueryParser().parseCommand(text);
            // the insert, update or delete procedure of a view is an update procedure, written with or without UPDATE
            procedure = new CreateUpdateProcedureCommand(procedure.getBlock(), true);
            // The procedure gets a clone of the view's symbol instead of the instance held by the
            // user's command.
            procedure.setVirtualGroup((GroupSymbol) view.clone());
            // the view's elements in the criteria of another procedure's command are named as HAS and TRANSLATE name them
            Criteria criteria = command instanceof Update ? ((Update) command).getCriteria() : command instanceof Delete ? ((Delete) command).getCriteria() : null;
            // Only an unresolved Update or Delete with criteria has its elements resolved here,
            // each against the view alone. Inserts, resolved commands and commands without
            // criteria get an empty iterator.
            for (Iterator i = criteria == null || command.isResolved() ? Collections.EMPTY_LIST.iterator() : ElementCollector.getElements(criteria, false).iterator(); i.hasNext();) {
                ElementSymbol element = (ElementSymbol) i.next();
                try {
                    ResolverUtil.resolveElement(element, Collections.singletonList(view), null, metadata);
                } catch (QueryResolverException e) {
                    // a variable of that procedure
                }
            }
            // The user command is attached before resolving, so the resolver works on the
            // procedure together with the command that invoked it; the rewrite runs only on the
            // resolved procedure.
            procedure.setUserCommand(command);
            QueryResolver.resolveCommand(procedure, metadata);
            QueryRewriter.rewrite(procedure, null, metadata, context);
            return procedure;
        } catch (QueryParserException e) {
            throw new QueryPlannerException(e, e.getMessage());
        } catch (QueryResolverException e) {
            throw new QueryPlannerException(e, e.getMessage());
        } catch (QueryValidatorException e) {
            throw new QueryPlannerException(e, e.getMessage());
        }
    }

    /** Plans every command of the statements of a procedure block, in nested blocks too. */
    private static void addCommandPlans(ProcedurePlan procedurePlan, Block block, QueryMetadataInterface metadata, IDGenerator idGenerator,
                                        CapabilitiesFinder capFinder, AnalysisRecord analysisRecord, CommandContext context)
        throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        // Statements are visited in order and depth first: a statement's own command is planned
        // before any block nested in it, so a loop's query is planned before its body.
        for (Iterator iter = block.getStatements().iterator(); iter.hasNext();) {
            Statement statement = (Statement) iter.next();
            Command command = null;
            // Nested blocks gathered for this statement, visited after its command.
            List blocks = new ArrayList();
            if (statement instanceof CommandStatement) {
                command = ((CommandStatement) statement).getCommand();
            } else if (statement instanceof AssignmentStatement && ((AssignmentStatement) statement).hasCommand()) {
                command = ((AssignmentStatement) statement).getCommand();
            } else if (statement instanceof LoopStatement) {
                command = ((LoopStatement) statement).getCommand();
                blocks.add(((LoopStatement) statement).getBlock());
            } else if (statement instanceof IfStatement) {
                // Both branches are collected; the else block can be null, which the check below
                // skips.
                blocks.add(((IfStatement) statement).getIfBlock());
                blocks.add(((IfStatement) statement).getElseBlock());
            } else if (statement instanceof WhileStatement) {
                blocks.add(((WhileStatement) statement).getBlock());
            }
            if (command != null) {
                procedurePlan.addCommandPlan(command, optimizePlan(command, metadata, idGenerator, capFinder, analysisRecord, context));
            }
            for (Iterator blockIter = blocks.iterator(); blockIter.hasNext();) {
                Block nested = (Block) blockIter.next();
                if (nested != null) {
                    addCommandPlans(procedurePlan, nested, metadata, idGenerator, capFinder, analysisRecord, context);
                }
            }
        }
    }

    /** The models of the groups that a command names, null for a temporary group. */
    private static Set getModelIDs(Command command, QueryMetadataInterface metadata) throws QueryMetadataException, BrabeLiaComponentException {
        // A Set, so groups of the same model count once. Example: two groups of model M give {M},
        // size 1. A temporary group adds null, so a temporary group plus one model gives size 2.
        Set models = new HashSet();
        for (Iterator iter = GroupCollector.getGroups(command, true).iterator(); iter.hasNext();) {
            Object groupID = ((GroupSymbol) iter.next()).getMetadataID();
            models.add(groupID instanceof TempMetadataID ? null : metadata.getModelID(groupID));
        }
        return models;
    }

    /** An insert into a temporary group; a query of one is planned as any other. */
    private static boolean isTempGroupCommand(Command command) {
        // The insert's group must be non-null for this check.
        return command instanceof Insert && ((Insert) command).getGroup().isTempGroupSymbol();
    }

    /**
     * Cases that return directly build their own children. Cases that break fall through to the
     * loop at the end, which converts each child in order. If a case set no elements, the node
     * takes its first child's; for example, a SELECT node over an access node carries that access
     * node's elements.
     */
    private ProcessingNode convert(PlanNode node) throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        ProcessingNode result;
        List elements = null;
        switch (node.getType()) {
            case TypeId.ACCESS:
                return convertAccess(node);
            case TypeId.JOIN:
                return convertJoin(node);
            case TypeId.SELECT:
                SelectNode select = new SelectNode(++nodeID);
                select.setCriteria((Criteria) node.getProperty(Info.SELECT_CRITERIA));
                result = select;
                break;
            case TypeId.PROJECT:
                if (node.getProperty(Info.INTO_GROUP) != null) {
                    // the procedure that runs a SELECT INTO a temporary group stores the rows of the query
                    // itself; those of a SELECT INTO a source's group go in through the batched update
                    GroupSymbol into = (GroupSymbol) node.getProperty(Info.INTO_GROUP);
                    // Converts the project's grandchild, skipping the node directly below the
                    // project.
                    ProcessingNode rows = convert(node.getFirstChild().getFirstChild());
                    // A temporary target returns the rows unchanged. Any other target wraps them
                    // in insertRows with an Insert built from empty column and value lists.
                    return into.isTempGroupSymbol() ? rows : insertRows(new Insert(into, new ArrayList(), new ArrayList()), rows);
                }
                elements = (List) node.getProperty(Info.SELECT_COLUMNS);
                // scalar subqueries that name the row: a dependent project node runs their plans for each row
                List subqueries = new ArrayList();
                List plans = new ArrayList();
                // The columns are wrapped in a Select only so that SubqueryCollector can walk
                // them.
                for (Iterator iter = SubqueryCollector.getSubqueries(new Select(elements), false).iterator(); iter.hasNext();) {
                    Object subquery = iter.next();
                    // Only scalar subqueries with external references are kept. subqueries and
                    // plans stay parallel: plans.get(i) is the plan of subqueries.get(i).
                    if (subquery instanceof ScalarSubquery && !ElementCollector.getExternalReferences((ScalarSubquery) subquery).isEmpty()) {
                        subqueries.add(subquery);
                        plans.add(optimizePlan(((ScalarSubquery) subquery).getCommand(), metadata, idGenerator, capFinder, analysisRecord, context));
                    }
                }
                // The dependent node is chosen only when at least one correlated scalar subquery
                // was found.
                ProjectionNode project = subqueries.isEmpty() ? new ProjectionNode(++nodeID) : new DependentProjectNode(++nodeID);
                project.setSelectSymbols(elements);
                if (!subqueries.isEmpty()) {
                    ((DependentProjectNode) project).setValues(plans, subqueries);
                }
                result = project;
                break;
            case TypeId.SORT:
                SortNode sort = new SortNode(++nodeID);
                List sortOrder = (List) node.getProperty(Info.SORT_ORDER);
                sort.setSortSpec(sortOrder, (List) node.getProperty(Info.ORDER_TYPES));
                ProcessingNode sorted = convert(node.getFirstChild());
                sort.addChild(sorted);
                sort.setElements(sorted.getElements());
                // A sort over anything but a projection is returned as it is, and so is a sort
                // whose keys are all already selected.
                if (!(sorted instanceof ProjectionNode) || sorted.getElements().containsAll(sortOrder)) {
                    return sort;
                }
                // sort keys that are not selected: the projection below the sort adds them, one above drops them
                List columns = new ArrayList(sorted.getElements());
                columns.addAll(sortOrder);
                ProjectionNode selected = new ProjectionNode(++nodeID);
                selected.setSelectSymbols(sorted.getElements());
                ((ProjectionNode) sorted).setSelectSymbols(columns);
                sort.setElements(columns);
                selected.addChild(sort);
                return selected;
            case TypeId.DUP_REMOVAL:
                result = new DuplicateRemovalNode(++nodeID);
                break;
            case TypeId.GROUP:
                GroupingNode grouping = new GroupingNode(++nodeID);
                List groupCols = (List) node.getProperty(Info.GROUP_CLAUSE);
                // Elements are the group columns followed by the aggregates found under the node;
                // GROUP BY x with COUNT(y) gives [x, COUNT(y)].
                grouping.setGroupingElements(groupCols);
                elements = new ArrayList(groupCols);
                elements.addAll(RelationalPlanner.collectAggregates(node));
                result = grouping;
                break;
            case TypeId.TUPLE_LIMIT:
                PlanNode child = node.getFirstChild();
                Expression offset = null;
                Expression limit = (Expression) node.getProperty(Info.LIMIT);
                // A limit directly over an offset becomes one LimitNode carrying both. node moves
                // to the offset so the loop below converts the offset's children instead of the
                // offset node itself.
                if (child.getType() == TypeId.TUPLE_OFFSET) {
                    offset = (Expression) child.getProperty(Info.OFFSET);
                    node = child;
                }
                result = new LimitNode(++nodeID, limit, offset);
                break;
            case TypeId.TUPLE_OFFSET:
                // A lone offset has no limit.
                result = new LimitNode(++nodeID, null, (Expression) node.getProperty(Info.OFFSET));
                break;
            case TypeId.SET_OPERATION:
                return convertSetOperation(node);
            case TypeId.SOURCE:
                if (node.getProperty(Info.SOURCE_QUERY) == null) {
                    // a temporary group of a procedure: the procedure gives the rows of its columns read above
                    PlanNode accessPlanNode = NodeFactory.createNode(TypeId.ACCESS);
                    accessPlanNode.addGroups(node.getGroups());
                    accessPlanNode.addLastChild(node);
                    AccessNode access = new AccessNode(++nodeID);
                    access.setCommand(RelationalPlanner.buildAccessQuery(accessPlanNode, neededElements));
                    access.setModelName(GroupSymbol.TEMP_GROUP_PREFIX);
                    access.setElements(access.getCommand().getProjectedSymbols());
                    return access;
                }
                // a FROM-clause subquery: its rows under the names of the subquery's group
                result = new AccessNode(++nodeID);
                elements = new ArrayList();
                GroupSymbol group = (GroupSymbol) node.getGroups().iterator().next();
                Iterator iter = ((Command) node.getProperty(Info.SOURCE_QUERY)).getProjectedSymbols().iterator();
                while (iter.hasNext()) {
                    SingleElementSymbol symbol = (SingleElementSymbol) iter.next();
                    // Example: group v and a projected symbol with short name x give element v.x,
                    // typed as the symbol.
                    ElementSymbol element = new ElementSymbol(group.getName() + '.' + symbol.getShortName());
                    element.setGroupSymbol(group);
                    element.setType(symbol.getType());
                    elements.add(element);
                }
                break;
            default:
                // Any plan node type not handled above cannot be converted.
                throw new QueryPlannerException(ExecutionPlugin.Util.getString("ERR.015.004.0005", NodeTypes.nodeTypeToString(node.getType()))); //$NON-NLS-1$
        }
        for (Iterator iter = node.getChildren().iterator(); iter.hasNext();) {
            ProcessingNode child = convert((PlanNode) iter.next());
            result.addChild(child);
            if (elements == null) {
                elements = child.getElements();
            }
        }
        result.setElements(elements);
        return result;
    }

    /**
     * The batched-update node that inserts the rows, one command each, into the insert's group,
     * under a node that counts them.
     */
    private ProcessingNode insertRows(Insert insert, ProcessingNode rows) throws QueryMetadataException, BrabeLiaComponentException {
        // The model name is the temporary prefix for a temporary group, otherwise the full name of
        // the model of the insert's group.
        com.brabelia.query.join.DependentAccessNode batch = new com.brabelia.query.join.DependentAccessNode(BATCH_SIZE, new ArrayList(),
            insert.getGroup().isTempGroupSymbol() ? GroupSymbol.TEMP_GROUP_PREFIX : metadata.getFullName(metadata.getModelID(insert.getGroup().getMetadataID())));
        batch.setInsert(insert);
        batch.addChild(rows);
        batch.setElements(insert.getProjectedSymbols());
        // each command inserts one row
        GroupingNode count = new GroupingNode(++nodeID);
        count.setGroupingElements(Collections.EMPTY_LIST);
        count.addChild(batch);
        count.setElements(Collections.singletonList(new AggregateSymbol("Count", "COUNT", false, null))); //$NON-NLS-1$ //$NON-NLS-2$
        return count;
    }

    /**
     * The access node's elements are the projected symbols of its command, whichever way that
     * command was obtained.
     */
    private ProcessingNode convertAccess(PlanNode node) throws QueryMetadataException, BrabeLiaComponentException {
        AccessNode access = new AccessNode(++nodeID);
        Command command = getAccessCommand(node);
        access.setCommand(command);
        access.setModelName(getModelName(node));
        access.setElements(command.getProjectedSymbols());
        return access;
    }

    private Command getAccessCommand(PlanNode node) {
        // A command already stored on the first SOURCE node found from here is used as is;
        // otherwise a query is built from this subtree, limited to the needed elements.
        PlanNode source = PlanTreeUtil.findFirstOfType(node, TypeId.SOURCE);
        if (source != null && source.getProperty(Info.COMMAND) != null) {
            return (Command) source.getProperty(Info.COMMAND);
        }
        return RelationalPlanner.buildAccessQuery(node, neededElements);
    }

    private String getModelName(PlanNode node) throws QueryMetadataException, BrabeLiaComponentException {
        // The model comes from the node's first group; the node must have at least one group.
        GroupSymbol group = (GroupSymbol) node.getGroups().iterator().next();
        return metadata.getFullName(metadata.getModelID(group.getMetadataID()));
    }

    private ProcessingNode convertJoin(PlanNode node) throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        JoinNode join = new JoinNode(++nodeID);
        JoinType joinType = (JoinType) node.getProperty(Info.JOIN_TYPE);
        JoinStrategy strategy = (JoinStrategy) node.getProperty(Info.JOIN_STRATEGY);
        List leftExpressions = (List) node.getProperty(Info.LEFT_EXPRESSIONS);
        List rightExpressions = (List) node.getProperty(Info.RIGHT_EXPRESSIONS);
        // Nested loop evaluates all join criteria. Hash and merge take only the non-equi criteria
        // here and get their key expressions through setJoinExpressions below.
        List criteria = (List) node.getProperty(strategy == JoinStrategy.NESTED_LOOP ? Info.JOIN_CRITERIA : Info.NON_EQUI_JOIN_CRITERIA);
        Criteria joinCriteria = null;
        // The list is folded into one criteria with combineCriteria; a null or empty list leaves
        // joinCriteria null.
        for (Iterator iter = criteria == null ? new ArrayList().iterator() : criteria.iterator(); iter.hasNext();) {
            joinCriteria = Criteria.combineCriteria(joinCriteria, (Criteria) iter.next());
        }
        // A join without a type is built as a cross join.
        join.setJoinType(joinType == null ? JoinType.JOIN_CROSS : joinType);
        if (strategy == JoinStrategy.HASH) {
            join.setJoinStrategy(new HashJoinNode());
        } else if (strategy == JoinStrategy.MERGE) {
            join.setJoinStrategy(new MergeJoinNode());
        } else {
            join.setJoinStrategy(new NestedLoopJoinNode());
        }
        if (strategy != JoinStrategy.NESTED_LOOP) {
            join.setJoinExpressions(leftExpressions, rightExpressions);
        }
        join.setJoinCriteria(joinCriteria);

        ProcessingNode left = convert(node.getFirstChild());
        ProcessingNode right;
        PlanNode rightNode = node.getLastChild();
        // When the right child is marked dependent, it is not converted. The left side is wrapped
        // in a feeder, and the right side becomes a dependent access node built straight from the
        // right plan node. Both share one ResultCache, and an AccessNode is placed on top of the
        // dependent node.
        if (rightNode.hasBooleanProperty(Info.MAKE_DEP)) {
            // the independent side feeds its join values to the dependent side's query
            ResultCache cache = new ResultCache();
            DependentFeederNode feeder = new DependentFeederNode(++nodeID);
            feeder.setCache(cache);
            feeder.addChild(left);
            feeder.setElements(left.getElements());
            left = feeder;
            DependentAccessNode dependent = new DependentAccessNode(++nodeID);
            Command command = getAccessCommand(rightNode);
            dependent.setQuery(command);
            dependent.setModelName(getModelName(rightNode));
            Criteria allCriteria = null;
            // The dependent side gets every JOIN_CRITERIA entry whatever the strategy; the
            // property must be present here.
            for (Iterator iter = ((List) node.getProperty(Info.JOIN_CRITERIA)).iterator(); iter.hasNext();) {
                allCriteria = Criteria.combineCriteria(allCriteria, (Criteria) iter.next());
            }
            dependent.setCriteria(allCriteria);
            dependent.setJoinElements(leftExpressions, rightExpressions);
            dependent.setResultCache(cache);
            dependent.setJoinStrategy(strategy);
            dependent.setElements(command.getProjectedSymbols());
            right = new AccessNode(++nodeID);
            right.addChild(dependent);
            right.setElements(dependent.getElements());
        } else {
            right = convert(rightNode);
        }
        join.addChild(left);
        join.addChild(right);
        // Example: left [a, b] and right [c] give [a, b, c]. On the dependent path, left is the
        // feeder, which carries the same elements.
        List elements = new ArrayList(left.getElements());
        elements.addAll(right.getElements());
        join.setElements(elements);
        return join;
    }

    private ProcessingNode convertSetOperation(PlanNode node) throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        int operation = ((Integer) node.getProperty(Info.SET_OP_TYPE)).intValue();
        // Only UNION is converted; any other set operation is rejected.
        if (operation != SetQuery.UNION) {
            throw new QueryPlannerException(ExecutionPlugin.Util.getString("ERR.015.004.0005", SetQuery.getOperationString(operation))); //$NON-NLS-1$
        }
        UnionAllNode union = new UnionAllNode(BATCH_SIZE);
        for (Iterator iter = node.getChildren().iterator(); iter.hasNext();) {
            union.addChild(convert((PlanNode) iter.next()));
        }
        // The union takes the elements of its first child.
        union.setElements(union.getChildren()[0].getElements());
        // Boolean.TRUE.equals treats a missing property as false, so the union is wrapped in
        // duplicate removal unless IS_ALL is explicitly true.
        if (Boolean.TRUE.equals(node.getProperty(Info.IS_ALL))) {
            return union;
        }
        DuplicateRemovalNode distinct = new DuplicateRemovalNode(++nodeID);
        distinct.addChild(union);
        distinct.setElements(union.getElements());
        return distinct;
    }
}

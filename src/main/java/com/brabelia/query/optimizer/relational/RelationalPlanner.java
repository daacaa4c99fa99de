/*
 * Turns a resolved command into an optimized plan tree, and turns an access node's subtree back
 * into the query that is sent to its source. generatePlan runs a fixed sequence: PlanBuilder's
 * tree, access nodes over physical sources (recursing into FROM-clause subqueries and views),
 * group nodes for aggregates without GROUP BY, criteria pushed onto joins, a rule stack run until
 * empty, then one join strategy per join. The steps share state through node properties keyed by
 * Info and through the PlanHints that PlanBuilder receives. buildAccessQuery,
 * collectNeededElements and collectAggregates read those properties without changing the tree.
 */
package com.brabelia.query.optimizer.relational;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryParserException;
import com.brabelia.api.exception.query.QueryPlannerException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.api.exception.query.QueryValidatorException;
import com.brabelia.query.analysis.AnalysisRecord;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.metadata.TempMetadataAdapter;
import com.brabelia.query.metadata.TempMetadataStore;
import com.brabelia.query.optimizer.capabilities.CapabilitiesFinder;
import com.brabelia.query.optimizer.plan.join.JoinStrategy;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.planner.build.PlanBuilder;
import com.brabelia.query.planner.build.PlanHints;
import com.brabelia.query.planner.join.BreakMultiJoinRule;
import com.brabelia.query.planner.relational.RuleStack;
import com.brabelia.query.planner.rules.RaiseAccess;
import com.brabelia.query.plannodes.NodeConstants.Info;
import com.brabelia.query.plannodes.NodeFactory;
import com.brabelia.query.plannodes.NodeTypes.TypeId;
import com.brabelia.query.plannodes.PlanNode;
import com.brabelia.query.plannodes.PlanTreeUtil;
import com.brabelia.query.resolver.QueryResolver;
import com.brabelia.query.rewriter.QueryRewriter;
import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.FromClause;
import com.brabelia.query.sql.lang.GroupBy;
import com.brabelia.query.sql.lang.GroupReference;
import com.brabelia.query.sql.lang.JoinPredicate;
import com.brabelia.query.sql.lang.JoinType;
import com.brabelia.query.sql.lang.OrderBy;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.Select;
import com.brabelia.query.sql.lang.SelectItem;
import com.brabelia.query.sql.lang.SetQuery;
import com.brabelia.query.sql.lang.SubqueryFromClause;
import com.brabelia.query.sql.symbol.AggregateSymbol;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.util.CriteriaSeparator;
import com.brabelia.query.sql.util.ElementCollector;
import com.brabelia.query.sql.util.GroupCollector;
import com.brabelia.query.sql.util.SubqueryCollector;
import com.brabelia.query.util.CommandContext;

/**
 * Builds the relational plan tree of a command and optimizes it: PlanBuilder's canonical tree,
 * access nodes above the physical sources, criteria moved onto the joins and sources, the rule
 * stack (BreakMultiJoinRule, RaiseAccess) and the join strategy of each join left in the engine.
 * Also builds the command that an access node sends to its source.
 */
public final class RelationalPlanner {

    /**
     * Every entry point is static, and the private constructor keeps the class from being
     * instantiated.
     */
    private RelationalPlanner() {
    }

    /**
     * Recursive: placeAccessNodes calls back here for each FROM-clause subquery and view
     * definition, so each nested command gets its own fully optimized subtree. It is built with
     * the same finder, record and context, and with the metadata as wrapped below.
     */
    public static PlanNode generatePlan(Command command, QueryMetadataInterface metadata, CapabilitiesFinder capFinder,
                                        AnalysisRecord analysisRecord, CommandContext context)
        throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        // The wrapped metadata is also what nested calls receive, so a nested command's temporary
        // groups are layered on top of its parent's.
        if (command.getTemporaryMetadata() != null) {
            // the command's temporary groups (FROM-clause subqueries, procedure variables)
            metadata = new TempMetadataAdapter(metadata, new TempMetadataStore(command.getTemporaryMetadata()));
        }
        // buildPlan is the only call that sees these hints before they are read, so the flags and
        // MAKEDEP names it records decide which later steps run.
        PlanHints hints = new PlanHints();
        PlanNode plan = PlanBuilder.buildPlan(command, hints, metadata);
        // Can return a new root: when the whole plan is a single physical source node, the access
        // node goes above it.
        plan = placeAccessNodes(plan, command, metadata, capFinder, analysisRecord, context);
        placeGroupNodes(plan);
        // When the builder recorded no criteria this step is skipped, and select nodes stay as
        // they were built.
        if (hints.hasCriteria) {
            pushCriteria(plan);
        }
        analysisRecord.println("CANONICAL PLAN:\n" + plan); //$NON-NLS-1$

        // Rules can push more rules onto the stack they are handed, so the loop runs until none is
        // left; BreakMultiJoinRule, pushed last, is popped first.
        RuleStack rules = new RuleStack();
        rules.push(new RaiseAccess());
        if (hints.hasJoin) {
            rules.push(new BreakMultiJoinRule());
        }
        while (!rules.isEmpty()) {
            plan = rules.pop().execute(plan, metadata, capFinder, rules, analysisRecord, context);
        }
        // Runs after the rules, so it sees the joins and access nodes the rules leave in place.
        chooseJoinStrategies(plan, hints);
        analysisRecord.println("OPTIMIZED PLAN:\n" + plan); //$NON-NLS-1$
        return plan;
    }

    /**
     * Puts an access node above each source node of a physical group (or of a command for a
     * physical group), and plans the command of each FROM-clause subquery below its source node.
     */
    static PlanNode placeAccessNodes(PlanNode plan, Command command, QueryMetadataInterface metadata, CapabilitiesFinder capFinder,
                                     AnalysisRecord analysisRecord, CommandContext context)
        throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        // The source nodes are listed once, up front; the subtrees of nested commands appended
        // below get their own access nodes from their own generatePlan call.
        Iterator iter = PlanTreeUtil.findAllOfType(plan, TypeId.SOURCE).iterator();
        while (iter.hasNext()) {
            PlanNode source = (PlanNode) iter.next();
            // A source that already has a child, or that has no group, gets nothing; only the
            // first of its groups is examined below.
            if (source.getChildCount() > 0 || source.getGroups().isEmpty()) {
                continue;
            }
            GroupSymbol group = (GroupSymbol) source.getGroups().iterator().next();
            SubqueryFromClause subquery = findSubquery(command, group);
            // A FROM-clause subquery: its command is kept on the node as SOURCE_QUERY and planned
            // as the node's only child.
            if (subquery != null) {
                source.setProperty(Info.SOURCE_QUERY, subquery.getCommand());
                PlanTreeUtil.appendChild(source, generatePlan(subquery.getCommand(), metadata, capFinder, analysisRecord, context));
                continue;
            }
            Object groupID = group.getMetadataID();
            // A virtual group counts as a view only if it has a virtual plan. Virtual groups
            // without one fall through to the check below and are left alone.
            if (groupID != null && metadata.isVirtualGroup(groupID) && metadata.getVirtualPlan(groupID) != null) {
                // a view: its definition, as the resolver expanded it, is planned below its source node
                Command definition = command instanceof Query ? (Command) ((Query) command).getViewCommands().get(group) : null;
                // The SQL of a materialized view is a SELECT * of its materialization table, so
                // the table is read in place of the view's query; either text is parsed, resolved
                // and rewritten by getViewDefinition.
                if (definition == null) {
                    // not expanded by the resolver (e.g. a view in a branch of a set query): a materialized view reads its table
                    String sql = metadata.hasMaterialization(groupID) ? "SELECT * FROM " + metadata.getFullName(metadata.getMaterialization(groupID)) //$NON-NLS-1$
                        : metadata.getVirtualPlan(groupID).getSql();
                    definition = getViewDefinition(sql, metadata, context);
                }
                source.setProperty(Info.SOURCE_QUERY, definition);
                PlanTreeUtil.appendChild(source, generatePlan(definition, metadata, capFinder, analysisRecord, context));
                continue;
            }
            // Only physical groups reach the access node: no metadata ID, a virtual group without
            // a plan, or a temporary group are skipped.
            if (groupID == null || metadata.isVirtualGroup(groupID) || metadata.isTemporaryGroup(groupID)) {
                continue;
            }
            PlanNode access = NodeFactory.createNode(TypeId.ACCESS);
            access.addGroups(source.getGroups());
            // A root source has no parent to replace it in, so the access node becomes the new
            // root with the source as its child.
            if (source.getParent() == null) {
                PlanTreeUtil.appendChild(access, source);
                plan = access;
            } else {
                PlanTreeUtil.replaceChild(source.getParent(), source, access);
            }
        }
        return plan;
    }

    /**
     * Puts a group node of one group below a project node that computes aggregates without
     * GROUP BY (below its HAVING node, if any).
     */
    static void placeGroupNodes(PlanNode plan) {
        // Each project node gets at most one group node, placed directly under it or under the
        // flagged select nodes just below it.
        Iterator iter = PlanTreeUtil.findAllOfTypeWithin(plan, TypeId.PROJECT, TypeId.SOURCE).iterator();
        while (iter.hasNext()) {
            PlanNode project = (PlanNode) iter.next();
            PlanNode child = project.getFirstChild();
            // Flagged select nodes are what buildAccessQuery turns into HAVING, so descending past
            // them puts the group node below the HAVING condition.
            while (child != null && child.getType() == TypeId.SELECT && child.hasBooleanProperty(Info.IS_FLAGGED)) {
                child = child.getFirstChild();
            }
            // Skipped when there is no child, when a group node is already there (GROUP BY was
            // written), or when nothing above the child computes an aggregate. For SELECT COUNT(*)
            // FROM t the chain is project → source; collectAggregates(source) walks up through the
            // project node and finds COUNT(*), so a group node goes between them.
            if (child == null || child.getType() == TypeId.GROUP || collectAggregates(child).isEmpty()) {
                continue;
            }
            PlanNode group = NodeFactory.createNode(TypeId.GROUP);
            // An empty grouping list marks one group over all input rows; buildAccessQuery emits
            // no GROUP BY clause for it.
            group.setProperty(Info.GROUP_CLAUSE, new ArrayList());
            group.addGroups(child.getGroups());
            PlanTreeUtil.replaceChild(child.getParent(), child, group);
        }
    }

    /**
     * Parses, resolves and rewrites the view SQL, in that order. Each of the three checked
     * failures is rethrown as a QueryPlannerException that keeps the cause and its message.
     */
    private static Command getViewDefinition(String sql, QueryMetadataInterface metadata, CommandContext context)
        throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        try {
            Command definition = new QueryParser().parseCommand(sql);
            QueryResolver.resolveCommand(definition, metadata);
            QueryRewriter.rewrite(definition, null, metadata, context);
            return definition;
        } catch (QueryParserException e) {
            throw new QueryPlannerException(e, e.getMessage());
        } catch (QueryResolverException e) {
            throw new QueryPlannerException(e, e.getMessage());
        } catch (QueryValidatorException e) {
            throw new QueryPlannerException(e, e.getMessage());
        }
    }

    /**
     * Set queries are searched branch by branch, depth first, and the first match wins. A match
     * needs an equal group symbol and the very same metadata ID object, compared with ==.
     */
    private static SubqueryFromClause findSubquery(Command command, GroupSymbol group) {
        for (Iterator i = command instanceof SetQuery ? ((SetQuery) command).getQueries().iterator() : Collections.EMPTY_LIST.iterator(); i.hasNext();) {
            SubqueryFromClause found = findSubquery((Command) i.next(), group);
            if (found != null) {
                return found;
            }
        }
        if (!(command instanceof Query) || ((Query) command).getFrom() == null) {
            return null;
        }
        // A copy, because join predicates append their two sides to this list while it is walked.
        // That turns nested joins into a breadth-first search without recursion and leaves the
        // FROM clause itself unchanged.
        List items = new ArrayList(((Query) command).getFrom().getClauses());
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof JoinPredicate) {
                items.add(((JoinPredicate) item).getLeftClause());
                items.add(((JoinPredicate) item).getRightClause());
            } else if (item instanceof SubqueryFromClause && ((SubqueryFromClause) item).getGroupSymbol().equals(group) && ((SubqueryFromClause) item).getGroupSymbol().getMetadataID() == group.getMetadataID()) {
                return (SubqueryFromClause) item;
            }
        }
        return null;
    }

    /**
     * Moves the conjuncts of the WHERE node above a join of inner joins and cross joins: those of
     * two or more groups become join criteria, those of one group go into a select node above that
     * group's source.
     */
    static void pushCriteria(PlanNode plan) {
        // For each select node whose child is a suitable join, the conjuncts are split three ways:
        // join criteria, a new select node over one child, or left in place.
        Iterator iter = PlanTreeUtil.findAllOfType(plan, TypeId.SELECT).iterator();
        while (iter.hasNext()) {
            PlanNode select = (PlanNode) iter.next();
            PlanNode join = select.getFirstChild();
            if (select.getProperty(Info.SELECT_CRITERIA) == null) {
                // built for subqueries of the SELECT clause, which the project node evaluates
                PlanTreeUtil.replaceWithChildren(select.getParent(), select);
                continue;
            }
            // Left alone: flagged (HAVING) nodes, select nodes not directly over a join node,
            // joins without a FROM_CLAUSE, and FROM clauses in which any join predicate, at any
            // depth, has a type whose isStreaming() is true.
            if (select.hasBooleanProperty(Info.IS_FLAGGED) || join == null || join.getType() != TypeId.JOIN
                || join.getProperty(Info.FROM_CLAUSE) == null || hasOuterJoin(((FromClause) join.getProperty(Info.FROM_CLAUSE)).getClauses())) {
                continue;
            }
            List remaining = new ArrayList();
            List joinCriteria = new ArrayList();
            Iterator critIter = CriteriaSeparator.separate((Criteria) select.getProperty(Info.SELECT_CRITERIA)).iterator();
            while (critIter.hasNext()) {
                Criteria crit = (Criteria) critIter.next();
                // Groups outside the join (such as procedure variables) are dropped, so a conjunct
                // naming only them has zero groups and stays in the select node.
                Set groups = GroupCollector.getGroups(crit, false);
                groups.retainAll(join.getGroups()); // not the variables of a procedure
                // Only a one-group conjunct without subqueries gets a target, and only if some
                // direct child of the join holds its group. Example: a.x = b.y becomes join
                // criteria, a.z = 1 goes into a select node over a's child, and c.w > (SELECT ...)
                // stays.
                PlanNode target = groups.size() == 1 && SubqueryCollector.getSubqueries(crit, false).isEmpty() ? findChildWithGroups(join, groups) : null;
                if (groups.size() > 1) {
                    joinCriteria.add(crit);
                } else if (target != null) {
                    PlanNode critNode = NodeFactory.createNode(TypeId.SELECT);
                    critNode.setProperty(Info.SELECT_CRITERIA, crit);
                    critNode.addGroups(groups);
                    // The target is the join's direct child that holds the group, which can be a
                    // deeper join, so the new select node takes that child's place.
                    PlanTreeUtil.replaceChild(join, target, critNode);
                } else {
                    remaining.add(crit);
                }
            }
            // Set only when some conjunct spans two or more groups, so a join that gets none
            // receives no criteria list from here.
            if (!joinCriteria.isEmpty()) {
                join.setProperty(Info.JOIN_CRITERIA, joinCriteria);
            }
            // With nothing left, the select node is removed. Otherwise the leftovers are rebuilt
            // from null one by one with combineCriteria: [p, q] gives combine(combine(null, p),
            // q).
            if (remaining.isEmpty()) {
                PlanTreeUtil.replaceWithChildren(select.getParent(), select);
            } else {
                Criteria rest = null;
                for (Iterator restIter = remaining.iterator(); restIter.hasNext();) {
                    rest = Criteria.combineCriteria(rest, (Criteria) restIter.next());
                }
                select.setProperty(Info.SELECT_CRITERIA, rest);
            }
        }
    }

    /**
     * Descends into both sides of each join predicate; items that are not join predicates never
     * count.
     */
    private static boolean hasOuterJoin(List items) {
        for (Iterator iter = items.iterator(); iter.hasNext();) {
            Object item = iter.next();
            if (item instanceof JoinPredicate) {
                JoinPredicate jp = (JoinPredicate) item;
                List sides = new ArrayList();
                sides.add(jp.getLeftClause());
                sides.add(jp.getRightClause());
                if (jp.getJoinType().isStreaming() || hasOuterJoin(sides)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first direct child whose groups include all the given groups, or null when none
     * does.
     */
    private static PlanNode findChildWithGroups(PlanNode join, Collection groups) {
        for (Iterator iter = join.getChildren().iterator(); iter.hasNext();) {
            PlanNode child = (PlanNode) iter.next();
            if (child.getGroups().containsAll(groups)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Chooses how each join that is left to the engine runs: a dependent merge join when one side
     * holds a MAKEDEP group, a hash join on equality criteria between the two sides of an inner
     * join or of a left outer join with no other criteria, else a nested-loop join. The equality
     * criteria's sides are kept as LEFT_EXPRESSIONS and RIGHT_EXPRESSIONS, the other criteria as
     * NON_EQUI_JOIN_CRITERIA.
     */
    static void chooseJoinStrategies(PlanNode plan, PlanHints hints) {
        Iterator iter = PlanTreeUtil.findAllOfTypeWithin(plan, TypeId.JOIN, TypeId.ACCESS).iterator();
        while (iter.hasNext()) {
            PlanNode join = (PlanNode) iter.next();
            // A join that already carries a strategy other than DEFAULT is left exactly as it is.
            if (join.getProperty(Info.JOIN_STRATEGY) != null && join.getProperty(Info.JOIN_STRATEGY) != JoinStrategy.DEFAULT) {
                continue; // planned with a nested command
            }
            JoinType joinType = (JoinType) join.getProperty(Info.JOIN_TYPE);
            // A RIGHT OUTER JOIN B becomes B LEFT OUTER JOIN A. The swap happens before the
            // criteria are sorted, so the left and right expression lists follow the new child
            // order.
            if (JoinType.JOIN_RIGHT_OUTER.equals(joinType)) {
                // a right outer join runs as a left outer join with the sides swapped
                PlanNode left = join.getFirstChild();
                join.removeChild(left);
                join.addLastChild(left);
                joinType = JoinType.JOIN_LEFT_OUTER;
                join.setProperty(Info.JOIN_TYPE, joinType);
            }
            List leftExpressions = new ArrayList();
            List rightExpressions = new ArrayList();
            List nonEqui = new ArrayList();
            // Each criterion either adds one aligned pair to the two expression lists or goes to
            // nonEqui; with no criteria all three lists stay empty.
            List criteria = (List) join.getProperty(Info.JOIN_CRITERIA);
            if (criteria != null) {
                for (Iterator critIter = criteria.iterator(); critIter.hasNext();) {
                    Criteria crit = (Criteria) critIter.next();
                    if (!addEquiJoin(crit, join, leftExpressions, rightExpressions)) {
                        nonEqui.add(crit);
                    }
                }
            }
            JoinStrategy strategy = JoinStrategy.NESTED_LOOP;
            // HASH needs at least one equality pair, no full outer join, and, for a left outer
            // join, no other criteria. An inner join on a.x = b.y AND a.z < b.w gives HASH with
            // the < criterion in nonEqui; the same criteria on a left outer join, or a full outer
            // join on a.x = b.y, give NESTED_LOOP.
            if (!leftExpressions.isEmpty() && !JoinType.JOIN_FULL_OUTER.equals(joinType)
                && (nonEqui.isEmpty() || !JoinType.JOIN_LEFT_OUTER.equals(joinType))) {
                strategy = JoinStrategy.HASH;
                // A dependent side turns HASH into MERGE and flags that child with MAKE_DEP;
                // findDependentSide may first swap the children and the expression lists of an
                // inner join.
                PlanNode dependent = findDependentSide(join, hints, leftExpressions, rightExpressions);
                if (dependent != null) {
                    strategy = JoinStrategy.MERGE;
                    dependent.setProperty(Info.MAKE_DEP, Boolean.TRUE);
                }
            }
            // All four properties are written for every join visited, even nested-loop joins, so
            // readers always find lists rather than null.
            join.setProperty(Info.JOIN_STRATEGY, strategy);
            join.setProperty(Info.LEFT_EXPRESSIONS, leftExpressions);
            join.setProperty(Info.RIGHT_EXPRESSIONS, rightExpressions);
            join.setProperty(Info.NON_EQUI_JOIN_CRITERIA, nonEqui);
        }
    }

    /**
     * An equality pair needs an EQ comparison and groups on both sides, with each side's groups
     * wholly inside one different child. With a on the left: b.y = a.x gives left a.x, right b.y;
     * a.x = a.z + 1 and a.x = 5 both return false and become non-equi criteria.
     */
    private static boolean addEquiJoin(Criteria crit, PlanNode join, List leftExpressions, List rightExpressions) {
        if (!(crit instanceof CompareCriteria) || ((CompareCriteria) crit).getOperator() != CompareCriteria.EQ) {
            return false;
        }
        Expression left = ((CompareCriteria) crit).getLeftExpression();
        Expression right = ((CompareCriteria) crit).getRightExpression();
        Set leftGroups = GroupCollector.getGroups((LanguageObject) left, false);
        Set rightGroups = GroupCollector.getGroups((LanguageObject) right, false);
        if (leftGroups.isEmpty() || rightGroups.isEmpty()) {
            return false;
        }
        // The first and last child are the join's two sides; this assumes exactly two children.
        Set leftSide = join.getFirstChild().getGroups();
        Set rightSide = join.getLastChild().getGroups();
        if (leftSide.containsAll(leftGroups) && rightSide.containsAll(rightGroups)) {
            leftExpressions.add(left);
            rightExpressions.add(right);
            return true;
        }
        if (leftSide.containsAll(rightGroups) && rightSide.containsAll(leftGroups)) {
            leftExpressions.add(right);
            rightExpressions.add(left);
            return true;
        }
        return false;
    }

    /**
     * The access node of a side one of whose groups is named in OPTION MAKEDEP (and none in
     * MAKENOTDEP); the dependent side of an inner join is made its right side.
     */
    private static PlanNode findDependentSide(PlanNode join, PlanHints hints, List leftExpressions, List rightExpressions) {
        // The right side is checked first, and only an inner join may have its sides swapped. For
        // a left outer join whose left side alone is dependent, this returns null.
        PlanNode side = join.getLastChild();
        if (!isDependent(side, hints) && JoinType.JOIN_INNER.equals(join.getProperty(Info.JOIN_TYPE)) && isDependent(join.getFirstChild(), hints)) {
            side = join.getFirstChild();
            join.removeChild(side);
            join.addLastChild(side);
            // The expression lists are swapped together with the children, so that each list still
            // holds the expressions of its side.
            List left = new ArrayList(leftExpressions);
            leftExpressions.clear();
            leftExpressions.addAll(rightExpressions);
            rightExpressions.clear();
            rightExpressions.addAll(left);
        }
        return isDependent(side, hints) ? side : null;
    }

    /**
     * Only an access node can be dependent, and a MAKENOTDEP name on any of its groups overrides a
     * MAKEDEP name.
     */
    private static boolean isDependent(PlanNode side, PlanHints hints) {
        return side.getType() == TypeId.ACCESS && hasGroupNamed(side, hints.dependentGroups) && !hasGroupNamed(side, hints.notDependentGroups);
    }

    private static boolean hasGroupNamed(PlanNode node, Collection names) {
        for (Iterator iter = node.getGroups().iterator(); iter.hasNext();) {
            GroupSymbol group = (GroupSymbol) iter.next();
            for (Iterator nameIter = names.iterator(); nameIter.hasNext();) {
                String name = (String) nameIter.next();
                // Names are compared case-insensitively with both the group's name and its
                // definition, so either the alias or the full group name matches.
                if (name.equalsIgnoreCase(group.getName()) || name.equalsIgnoreCase(group.getDefinition())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the query that an access node sends to its source from the nodes below it.
     * @param access an access node whose subtree holds no command
     * @param neededElements the elements that the nodes above the access node read
     */
    public static Query buildAccessQuery(PlanNode access, Collection neededElements) {
        // Walks the single-child chain from the access node down to the first join or source node,
        // turning each node's properties into a clause. Nodes nearer the access node are met
        // first, and their criteria are combined first.
        Query query = new Query();
        Select select = null;
        Criteria where = null;
        Criteria having = null;
        // Precondition: the chain must reach a join or source node, since the node where the walk
        // stops is passed straight to buildFromItem.
        PlanNode node = access.getFirstChild();
        while (node != null && node.getType() != TypeId.JOIN && node.getType() != TypeId.SOURCE) {
            switch (node.getType()) {
                case TypeId.TUPLE_LIMIT:
                    // Limit and offset nodes merge into one Limit, whichever is met first: a limit
                    // of 10 over an offset of 5 gives Limit(null, 10), then Limit(5, 10).
                    query.setLimit(new com.brabelia.query.sql.lang.Limit(query.getLimit() == null ? null : query.getLimit().getOffset(), (Expression) node.getProperty(Info.LIMIT)));
                    break;
                case TypeId.TUPLE_OFFSET:
                    query.setLimit(new com.brabelia.query.sql.lang.Limit((Expression) node.getProperty(Info.OFFSET), query.getLimit() == null ? null : query.getLimit().getRowLimit()));
                    break;
                case TypeId.SORT:
                    // Each sort node met replaces any ORDER BY set so far.
                    query.setOrderBy(new OrderBy((List) node.getProperty(Info.SORT_ORDER), (List) node.getProperty(Info.ORDER_TYPES)));
                    break;
                case TypeId.DUP_REMOVAL:
                    // The duplicate-removal node can come before the project node, so a Select is
                    // made early to carry DISTINCT; the project case keeps that flag when it
                    // replaces the Select.
                    if (select == null) {
                        select = new Select();
                    }
                    select.setDistinct(true);
                    break;
                case TypeId.PROJECT:
                    boolean distinct = select != null && select.isDistinct();
                    select = new Select(new ArrayList((List) node.getProperty(Info.SELECT_COLUMNS)));
                    select.setDistinct(distinct);
                    break;
                case TypeId.GROUP:
                    // The empty grouping list that placeGroupNodes sets yields no GROUP BY; the
                    // aggregates then cover all rows.
                    if (!((List) node.getProperty(Info.GROUP_CLAUSE)).isEmpty()) {
                        query.setGroupBy(new GroupBy((List) node.getProperty(Info.GROUP_CLAUSE)));
                    }
                    break;
                case TypeId.SELECT:
                    // Flagged select nodes feed HAVING and all others feed WHERE, each combined in
                    // the order met.
                    if (node.hasBooleanProperty(Info.IS_FLAGGED)) {
                        having = Criteria.combineCriteria(having, (Criteria) node.getProperty(Info.SELECT_CRITERIA));
                    } else {
                        where = Criteria.combineCriteria(where, (Criteria) node.getProperty(Info.SELECT_CRITERIA));
                    }
                    break;
                default:
                    break;
            }
            node = node.getFirstChild();
        }
        List whereParts = new ArrayList();
        FromClause from = new FromClause();
        // Criteria of select nodes found between joins and their children are returned in
        // whereParts, and all of them are added to WHERE except those moved into join criteria.
        from.addClause(buildFromItem(node, whereParts));
        for (Iterator iter = whereParts.iterator(); iter.hasNext();) {
            where = Criteria.combineCriteria(where, (Criteria) iter.next());
        }
        // a sort above the access node, in the engine, reads its keys from the access node's rows
        for (PlanNode parent = access.getParent(); select != null && parent != null && parent.getType() != TypeId.SET_OPERATION
             && parent.getType() != TypeId.SOURCE; parent = parent.getParent()) {
            // Walks up from the access node to the root, a set operation or a source node. The
            // keys of each sort node are searched for elements of the access node's groups, and
            // any not already selected are appended: SELECT a.x with ORDER BY a.y sorted in the
            // engine becomes SELECT a.x, a.y.
            List keys = parent.getType() == TypeId.SORT ? (List) parent.getProperty(Info.SORT_ORDER) : new ArrayList();
            for (Iterator iter = keys.iterator(); iter.hasNext();) {
                Iterator elements = selectableElements(access, ElementCollector.getElements((LanguageObject) iter.next(), false)).iterator();
                while (elements.hasNext()) {
                    Object element = elements.next();
                    if (!select.getSymbols().contains(element)) {
                        select.addSymbol(element);
                    }
                }
            }
        }
        // Without a project node below the access node, the columns are the needed elements of its
        // own groups, in first-seen order, and any DISTINCT flag is kept.
        if (select == null || select.getSymbols().isEmpty()) {
            boolean distinct = select != null && select.isDistinct();
            select = new Select(new ArrayList(selectableElements(access, neededElements)));
            select.setDistinct(distinct);
        }
        if (select.getSymbols().isEmpty()) {
            // no column is read above (e.g. COUNT(*)): a constant keeps one row per source row
            select.addSymbol(new ExpressionSymbol("expr", new Constant(new Integer(1)))); //$NON-NLS-1$
        }
        query.setSelect(select);
        query.setFrom(from);
        query.setCriteria(where);
        query.setHaving(having);
        return query;
    }

    /** The FROM item of a join or source node; criteria of the select nodes below go to whereParts. */
    private static SelectItem buildFromItem(PlanNode node, List whereParts) {
        // Select nodes directly above the join or source node are collected first; their criteria
        // are always handed up through whereParts.
        List criteria = new ArrayList();
        while (node.getType() == TypeId.SELECT) {
            criteria.add(node.getProperty(Info.SELECT_CRITERIA));
            node = node.getFirstChild();
        }
        if (node.getType() == TypeId.JOIN) {
            JoinType joinType = (JoinType) node.getProperty(Info.JOIN_TYPE);
            List leftWhere = new ArrayList();
            List rightWhere = new ArrayList();
            // Each side is built with its own list, so its criteria can be sent to WHERE or to the
            // join's criteria depending on the join type.
            SelectItem left = buildFromItem(node.getFirstChild(), leftWhere);
            SelectItem right = buildFromItem(node.getLastChild(), rightWhere);
            List joinCriteria = new ArrayList();
            // Left-side criteria go to WHERE, except under a full outer join, where they join the
            // ON criteria. Right-side criteria go to the ON criteria when the join type's
            // isStreaming() is true, else to WHERE.
            if (node.getProperty(Info.JOIN_CRITERIA) != null) {
                joinCriteria.addAll((List) node.getProperty(Info.JOIN_CRITERIA));
            }
            // criteria below the inner side of an outer join restrict that side only
            whereParts.addAll(JoinType.JOIN_FULL_OUTER.equals(joinType) ? new ArrayList() : leftWhere);
            (joinType != null && joinType.isStreaming() ? joinCriteria : whereParts).addAll(rightWhere);
            if (JoinType.JOIN_FULL_OUTER.equals(joinType)) {
                joinCriteria.addAll(leftWhere);
            }
            // A cross join that ends up with criteria is emitted as an inner join; a join node
            // without a type is emitted as a cross join.
            if (JoinType.JOIN_CROSS.equals(joinType) && !joinCriteria.isEmpty()) {
                joinType = JoinType.JOIN_INNER;
            }
            whereParts.addAll(criteria);
            return new JoinPredicate(left, right, joinType == null ? JoinType.JOIN_CROSS : joinType, joinCriteria);
        }
        // A source node becomes a reference to its first group.
        whereParts.addAll(criteria);
        return new GroupReference((GroupSymbol) node.getGroups().iterator().next());
    }

    /** The needed elements of the access node's groups, in a stable order. */
    private static Collection selectableElements(PlanNode access, Collection neededElements) {
        // The LinkedHashSet drops duplicates and keeps first-seen order. Only element symbols
        // whose group is one of the access node's groups are kept.
        Set result = new LinkedHashSet();
        for (Iterator iter = neededElements.iterator(); iter.hasNext();) {
            Object element = iter.next();
            if (element instanceof ElementSymbol && access.getGroups().contains(((ElementSymbol) element).getGroupSymbol())) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * The elements read by the nodes of a plan: in project columns, criteria, join criteria,
     * grouping columns and sort items, and in their subqueries.
     */
    public static Collection collectNeededElements(PlanNode plan) {
        // a list: elements of one name in groups of one alias (e.g. a view's and the query's) are all kept
        List elements = new ArrayList();
        // Walks the whole subtree, below access nodes and nested source nodes too, so the same
        // element can appear more than once.
        collectNeededElements(plan, elements);
        return elements;
    }

    private static void collectNeededElements(PlanNode node, List elements) {
        Info[] keys = {Info.OUTPUT_COLUMNS, Info.SELECT_COLUMNS, Info.SELECT_CRITERIA, Info.JOIN_CRITERIA, Info.GROUP_CLAUSE, Info.SORT_ORDER};
        for (int i = 0; i < keys.length; i++) {
            Object value = node.getProperty(keys[i]);
            // A property is a collection of parts, a single language object, or absent; any other
            // value adds nothing.
            Collection parts = value instanceof Collection ? (Collection) value : value instanceof LanguageObject ? Collections.singleton(value) : new ArrayList();
            for (Iterator iter = parts.iterator(); iter.hasNext();) {
                LanguageObject part = (LanguageObject) iter.next();
                // not its own references to an enclosing query's row, whose values it is given (a view's group may have their alias)
                for (Iterator own = ElementCollector.getElements(part, false).iterator(); own.hasNext();) {
                    // Only elements that are not external references count at this level.
                    ElementSymbol element = (ElementSymbol) own.next();
                    if (!element.isExternalReference()) {
                        elements.add(element);
                    }
                }
                // the elements of this query that its subqueries name are read for each row
                for (Iterator subqueries = SubqueryCollector.getSubqueries(part, false).iterator(); subqueries.hasNext();) {
                    // For each subquery found in the part, its references to outer elements are
                    // added, since those values are read for each row.
                    elements.addAll(ElementCollector.getExternalReferences((LanguageObject) subqueries.next()));
                }
            }
        }
        for (Iterator iter = node.getChildren().iterator(); iter.hasNext();) {
            collectNeededElements((PlanNode) iter.next(), elements);
        }
    }

    /**
     * The aggregates that the nodes above a group node, below the source node of an enclosing
     * command, compute from its groups.
     */
    public static List collectAggregates(PlanNode groupNode) {
        // Duplicates are dropped through contains, which compares with equals: SELECT COUNT(*),
        // MAX(x) ... HAVING COUNT(*) > 1 gives [COUNT(*), MAX(x)].
        final List aggregates = new ArrayList();
        LanguageVisitor collector = new LanguageVisitor() {
            public void visit(AggregateSymbol obj) {
                if (!aggregates.contains(obj)) {
                    aggregates.add(obj);
                }
            }
        };
        // Starts at the group node's parent and climbs until a source node or the root, so
        // aggregates of an enclosing command are not collected.
        for (PlanNode node = groupNode.getParent(); node != null && node.getType() != TypeId.SOURCE; node = node.getParent()) {
            Info[] keys = {Info.SELECT_COLUMNS, Info.SELECT_CRITERIA, Info.SORT_ORDER};
            for (int i = 0; i < keys.length; i++) {
                Object value = node.getProperty(keys[i]);
                // A null property adds nothing, and a single non-collection value is visited as
                // one part.
                Collection parts = value instanceof Collection ? (Collection) value : value == null ? new ArrayList() : Collections.singleton(value);
                for (Iterator iter = parts.iterator(); iter.hasNext();) {
                    PreOrderNavigator.doVisit(iter.next(), collector, false);
                }
            }
        }
        return aggregates;
    }

}

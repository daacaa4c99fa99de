/*
 * Resolution enters at resolveCommand, which skips a command already marked resolved and otherwise
 * dispatches on its type. Plain queries and update procedures go through resolveWith; set queries
 * resolve each branch and then their symbols together; INSERT, UPDATE and DELETE go through
 * resolveUpdateCommand. Every path lays the command's temporary groups over the given metadata
 * with a TempMetadataAdapter. A subquery gets the outer command's own groups and its external
 * groups as external groups, so correlated names resolve, while other sub-commands see only the
 * metadata passed in.
 */
package com.brabelia.query.resolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryParserException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.query.QueryPlugin;
import com.brabelia.query.analysis.AnalysisRecord;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.metadata.TempMetadataAdapter;
import com.brabelia.query.metadata.TempMetadataStore;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.resolver.update.UpdateProcedureResolver;
import com.brabelia.query.resolver.util.ElementResolver;
import com.brabelia.query.resolver.util.ExpressionResolver;
import com.brabelia.query.resolver.util.MetadataResolverUtil;
import com.brabelia.query.resolver.util.ResolverUtil;
import com.brabelia.query.resolver.util.SortResolver;
import com.brabelia.query.resolver.view.SetQueryResolver;
import com.brabelia.query.resolver.view.SimpleQueryResolver;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.Delete;
import com.brabelia.query.sql.lang.ExistsCriteria;
import com.brabelia.query.sql.lang.Insert;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.SetQuery;
import com.brabelia.query.sql.lang.SubqueryCompareCriteria;
import com.brabelia.query.sql.lang.SubqueryFromClause;
import com.brabelia.query.sql.lang.SubquerySetCriteria;
import com.brabelia.query.sql.lang.Update;
import com.brabelia.query.sql.proc.CreateUpdateProcedureCommand;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.Reference;
import com.brabelia.query.sql.symbol.ScalarSubquery;
import com.brabelia.query.sql.util.SubqueryCollector;

/**
 * Resolves a parsed command against metadata: each group and element gets its metadata id and
 * type, functions their descriptors, and the parts of a command are made one type by implicit
 * conversions. Queries go to {@link SimpleQueryResolver}, update procedures to
 * {@link UpdateProcedureResolver}; the subqueries and the definitions of the views that a query
 * reads are resolved as its sub-commands.
 */
public class QueryResolver {

    /**
     * Only static methods, so there are no instances.
     */
    private QueryResolver() {
    }

    /**
     * The non-recording analysis record collects nothing, so callers that need the
     * materialized-view record must use the three-argument form.
     */
    public static void resolveCommand(Command command, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        resolveCommand(command, metadata, AnalysisRecord.createNonRecordingRecord());
    }

    /**
     * @param analysis records the use of materialized views, when it records
     */
    public static void resolveCommand(Command command, QueryMetadataInterface metadata, AnalysisRecord analysis) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        // Repeat calls are no-ops, so a command changed after resolution must have its flag
        // cleared first, as RelateQueries.resolveCommand does with setResolved(false).
        if (command.isResolved()) {
            return;
        }
        switch (command.getType()) {
            case Command.TYPE_QUERY:
                // A set query shares TYPE_QUERY with a plain query, so only instanceof tells them
                // apart.
                if (command instanceof SetQuery) {
                    resolveSetQuery((SetQuery)command, metadata, analysis);
                } else {
                    resolveWith(new SimpleQueryResolver(), command, metadata, analysis);
                }
                break;
            case Command.TYPE_INSERT:
            case Command.TYPE_UPDATE:
            case Command.TYPE_DELETE:
                resolveUpdateCommand(command, metadata, analysis);
                break;
            case Command.TYPE_UPDATE_PROCEDURE:
                resolveWith(new UpdateProcedureResolver(), command, metadata, analysis);
                break;
            default:
                // Any other command type fails here, before the resolved flag is set.
                throw new QueryResolverException(QueryPlugin.Util.getString("Resolver.unknown_command", command)); //$NON-NLS-1$
        }
        // Set only after dispatch returns normally; a thrown exception leaves the command
        // unresolved, so a later call resolves it again.
        command.setResolved(true);
    }

    /**
     * Runs the resolver's steps with the command's temporary groups laid over the metadata, then
     * resolves the sub-commands: a subquery sees the groups of the command, a view's definition
     * only the VDB's.
     */
    private static void resolveWith(QueryResolverSpi resolver, Command command, QueryMetadataInterface metadata, AnalysisRecord analysis) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        TempMetadataStore store = new TempMetadataStore(command.getTemporaryMetadata());
        // From here on the command carries the store's data, so groups the store gains stay with
        // the command.
        command.setTemporaryMetadata(store.getData());
        // Lookups through the wrapper find both the command's temporary groups and those of the
        // given metadata.
        TempMetadataAdapter wrapper = new TempMetadataAdapter(metadata, store);
        if (command instanceof CreateUpdateProcedureCommand) {
            // INPUT, CHANGING and the view must be external groups before the resolver's metadata
            // steps run, so the procedure's statements can name them.
            addProcedureGroups((CreateUpdateProcedureCommand)command, store, wrapper);
        }
        resolver.findCommandMetadata(command, store, true, wrapper);
        resolver.findChildCommandMetadata(command, store, true, wrapper);
        // Collected once and used twice: to resolve a query's subqueries early and, in the loop
        // below, to tell subqueries apart from other sub-commands.
        List subqueries = getSubqueries(command);
        if (command instanceof Query) {
            // a query's subqueries are typed before the functions that take them are looked up
            MetadataResolverUtil.resolveMetadata((Query)command, wrapper);
            for (Iterator i = subqueries.iterator(); i.hasNext();) {
                resolveSubquery((Command)i.next(), command, wrapper, analysis);
            }
        }
        resolver.resolveCommand(command, true, wrapper);
        resolver.expandCommand(command, true, wrapper, analysis);
        // The sub-commands include the subqueries; the identity check sorts them into the two
        // cases.
        for (Iterator i = command.getSubCommands().iterator(); i.hasNext();) {
            Command sub = (Command)i.next();
            if (subqueries.contains(sub)) {
                // A query's subqueries were already resolved before the query itself, so only
                // other commands' subqueries are resolved here, after the command.
                if (!(command instanceof Query)) {
                    resolveSubquery(sub, command, wrapper, analysis);
                }
            } else {
                // The original metadata, not the wrapper, is passed, so such a sub-command does
                // not see this command's temporary groups.
                resolveCommand(sub, metadata, analysis);
            }
        }
    }

    /** The commands of the subqueries of the command (not of their own subqueries), by identity. */
    private static List getSubqueries(Command command) {
        List result = new ArrayList();
        for (Iterator i = SubqueryCollector.getSubqueries(command, false).iterator(); i.hasNext();) {
            Object container = i.next();
            // The final branch casts to ScalarSubquery, so any container of another kind would
            // fail that cast.
            result.add(container instanceof SubqueryFromClause ? ((SubqueryFromClause)container).getCommand()
                     : container instanceof SubquerySetCriteria ? ((SubquerySetCriteria)container).getCommand()
                     : container instanceof ExistsCriteria ? ((ExistsCriteria)container).getCommand()
                     : container instanceof SubqueryCompareCriteria ? ((SubqueryCompareCriteria)container).getCommand()
                     : ((ScalarSubquery)container).getCommand());
        }
        // Identity matters because the caller's contains check must find the exact command object,
        // not a different sub-command that equals() considers the same.
        return new IdentityList(result);
    }

    /** A list whose contains() compares by identity. */
    private static class IdentityList extends ArrayList {
        IdentityList(Collection c) {
            super(c);
        }
        /**
         * Only contains is overridden; indexOf, remove and the other ArrayList methods still
         * compare with equals().
         */
        public boolean contains(Object o) {
            for (Iterator i = iterator(); i.hasNext();) {
                if (i.next() == o) {
                    return true;
                }
            }
            return false;
        }
    }

    /** A subquery sees the groups of its command and those its command sees (correlation). */
    private static void resolveSubquery(Command sub, Command outer, QueryMetadataInterface metadata, AnalysisRecord analysis) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        // The groups offered: a query's FROM groups, the single target of an UPDATE or DELETE,
        // else none; so an INSERT's subqueries or those of a query without FROM see no groups of
        // their outer command.
        Collection groups = outer instanceof Query && ((Query)outer).getFrom() != null ? ((Query)outer).getFrom().getGroups()
                          : outer instanceof Update ? Collections.singleton(((Update)outer).getGroup())
                          : outer instanceof Delete ? Collections.singleton(((Delete)outer).getGroup()) : Collections.EMPTY_LIST;
        for (Iterator i = groups.iterator(); i.hasNext();) {
            sub.addExternalGroup(i.next());
        }
        // Passing on the outer command's own external groups chains correlation: a subquery two
        // levels deep can name a group of the outermost command.
        for (Iterator i = outer.getExternalGroups().iterator(); i.hasNext();) {
            sub.addExternalGroup(i.next());
        }
        // The subquery's own subqueries get these groups in turn when it is resolved.
        resolveCommand(sub, metadata, analysis);
    }

    private static void resolveSetQuery(SetQuery setQuery, QueryMetadataInterface metadata, AnalysisRecord analysis) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        List branches = new ArrayList();
        for (Iterator i = setQuery.getQueries().iterator(); i.hasNext();) {
            Command branch = (Command)i.next();
            // Each branch gets the set query's external groups, so a set query used as a subquery
            // can correlate in every branch.
            for (Iterator j = setQuery.getExternalGroups().iterator(); j.hasNext();) {
                branch.addExternalGroup(j.next());
            }
            resolveCommand(branch, metadata, analysis);
            // the planner reads the branches' FROM-clause subqueries through the set query's temporary groups
            TempMetadataStore store = new TempMetadataStore(setQuery.getTemporaryMetadata());
            store.addData(branch.getTemporaryMetadata());
            // Each pass rebuilds the store from the set query's data gathered so far plus this
            // branch's, so after the loop it holds the temporary groups of every branch.
            setQuery.setTemporaryMetadata(store.getData());
            branches.add(branch);
        }
        // Runs once, after every branch has been resolved and its temporary groups merged.
        SetQueryResolver.resolveBranchSymbols(branches);
        if (setQuery.getOrderBy() != null) {
            SortResolver.resolveSort(setQuery);
            // ORDER BY is resolved against the set query's projected symbols, with no FROM groups
            // passed.
            ElementResolver.resolveOrderBy(setQuery.getOrderBy(), null, setQuery.getProjectedSymbols(), metadata);
        }
        if (setQuery.getLimit() != null) {
            ElementResolver.resolveRowLimit(setQuery.getLimit());
        }
    }

    /**
     * INSERT, UPDATE and DELETE: the group, its columns, and the values converted to the columns'
     * types. The values may name variables (elements of temporary groups such as INPUT).
     */
    private static void resolveUpdateCommand(Command command, QueryMetadataInterface metadata, AnalysisRecord analysis) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        TempMetadataAdapter wrapper = new TempMetadataAdapter(metadata, new TempMetadataStore(command.getTemporaryMetadata()));
        // Only INSERT, UPDATE and DELETE are dispatched here, so anything that is neither an
        // Insert nor an Update is cast as a Delete.
        GroupSymbol group = command instanceof Insert ? ((Insert)command).getGroup() : command instanceof Update ? ((Update)command).getGroup() : ((Delete)command).getGroup();
        ResolverUtil.resolveGroup(group, wrapper);
        List groups = Collections.singletonList(group);
        // External groups come from enclosing commands, for example INPUT and CHANGING when the
        // command sits in an update procedure.
        Collection externals = command.getExternalGroups();
        if (command instanceof Insert) {
            Insert insert = (Insert)command;
            if (insert.getVariables().isEmpty()) {
                // With no column list every column of the group is used in the group's order, so
                // values pair with columns by position: for a group with columns x and y, VALUES
                // (1, 'a') gives x = 1 and y = 'a'.
                insert.getVariables().addAll(ElementResolver.getGroupElements(group, wrapper));
            }
            // Columns are resolved against the target group only, with no external groups.
            ResolverUtil.resolveElements(insert.getVariables(), groups, null, wrapper);
            List values = insert.getValues();
            if (insert.getQueryExpression() != null) {
                resolveCommand(insert.getQueryExpression(), metadata, analysis);
                // For INSERT with a query, the query's projected symbols stand in as the values
                // and are not converted below.
                values = insert.getQueryExpression().getProjectedSymbols();
            } else {
                // Plain values are resolved with no groups and only the external ones, so they can
                // name variables but not the target's columns.
                ResolverUtil.resolveElements(values, Collections.EMPTY_LIST, externals, wrapper);
                ExpressionResolver.resolveExpression(values, wrapper);
            }
            // The counts must match: two columns with three values, or a query projecting three
            // columns, raises the error.
            if (values.size() != insert.getVariables().size()) {
                throw new QueryResolverException(QueryPlugin.Util.getString("Resolver.insert_count", insert)); //$NON-NLS-1$
            }
            if (insert.getQueryExpression() == null) {
                for (int i = 0; i < values.size(); i++) {
                    // Each value is converted to the type of the column at the same position.
                    values.set(i, convert((Expression)values.get(i), ((ElementSymbol)insert.getVariables().get(i)).getType(), insert));
                }
            }
        } else if (command instanceof Update) {
            for (Iterator i = ((Update)command).getChanges().iterator(); i.hasNext();) {
                CompareCriteria change = (CompareCriteria)i.next();
                // The changed column is resolved against the target group alone; the new value may
                // also name external groups.
                ResolverUtil.resolveElement((ElementSymbol)change.getLeftExpression(), groups, null, wrapper);
                ResolverUtil.resolveElements(change.getRightExpression(), groups, externals, wrapper);
                ExpressionResolver.resolveExpression(change.getRightExpression(), wrapper);
                // The new value is replaced by its conversion to the column's type.
                change.setRightExpression(convert(change.getRightExpression(), change.getLeftExpression().getType(), change));
            }
        }
        // An INSERT has no criteria, so only UPDATE and DELETE reach the criteria step.
        Criteria criteria = command instanceof Update ? ((Update)command).getCriteria() : command instanceof Delete ? ((Delete)command).getCriteria() : null;
        if (criteria != null) {
            ResolverUtil.resolveElements(criteria, groups, externals, wrapper);
            ExpressionResolver.resolveExpression(criteria, wrapper);
        }
        // Subqueries are resolved last, after the target group, so an UPDATE's or DELETE's
        // subqueries get that group as an external group.
        for (Iterator i = getSubqueries(command).iterator(); i.hasNext();) {
            resolveSubquery((Command)i.next(), command, wrapper, analysis);
        }
    }

    private static Expression convert(Expression value, Class type, Object where) throws QueryResolverException {
        // as SQL assigns a number of any type to a column of any number type
        if (!ResolverUtil.canImplicitlyConvert(value.getType(), type) && !DataTypeManager.DefaultDataClasses.STRING.equals(value.getType())
            && !(value instanceof Constant || value instanceof Reference) && !(Number.class.isAssignableFrom(value.getType()) && Number.class.isAssignableFrom(type))) {
            // The message names the INSERT or the change criteria where the mismatch occurred.
            throw new QueryResolverException(QueryPlugin.Util.getString("Resolver.type_mismatch", where)); //$NON-NLS-1$
        }
        return ResolverUtil.convertExpression(value, type);
    }

    /**
     * An update procedure sees the view's elements as the variables INPUT.x (the values given) and
     * CHANGING.x (whether x is given); INPUT, CHANGING and the view are its external groups.
     */
    private static void addProcedureGroups(CreateUpdateProcedureCommand procedure, TempMetadataStore store, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        GroupSymbol view = procedure.getVirtualGroup();
        // Without a virtual group the procedure gets no INPUT or CHANGING groups.
        if (view == null) {
            return;
        }
        // The view must be resolved before its elements can be read.
        ResolverUtil.resolveGroup(view, metadata);
        List elements = ElementResolver.getGroupElements(view, metadata);
        List changing = new ArrayList();
        for (Iterator i = elements.iterator(); i.hasNext();) {
            // Each CHANGING element takes the short name of a view element and the boolean type;
            // INPUT uses the view's elements themselves.
            ElementSymbol flag = new ElementSymbol(((ElementSymbol)i.next()).getShortName());
            flag.setType(DataTypeManager.DefaultDataClasses.BOOLEAN);
            changing.add(flag);
        }
        String[] names = {"INPUT", "CHANGING"}; //$NON-NLS-1$ //$NON-NLS-2$
        List[] lists = {elements, changing};
        for (int i = 0; i < names.length; i++) {
            GroupSymbol group = new GroupSymbol(names[i]);
            // Each group is registered in the store, which supplies its metadata id, then made
            // external to the procedure.
            group.setMetadataID(store.addTempGroup(names[i], lists[i]));
            procedure.addExternalGroup(group);
        }
        // The view is external too, so the procedure can name its elements directly.
        procedure.addExternalGroup(view);
    }

    /**
     * Types the functions and predicates of the criteria.
     */
    public static void resolveCriteria(Criteria criteria, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        ExpressionResolver.resolveExpression(criteria, metadata);
    }

    /**
     * @return the resolved update procedure of the view that the INSERT, UPDATE or DELETE changes,
     * with the view as its virtual group and the command as its user command
     * @throws QueryResolverException if the view has no such procedure
     */
    public static CreateUpdateProcedureCommand resolveUpdateProcedure(Command userCommand, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        GroupSymbol group = userCommand instanceof Insert ? ((Insert)userCommand).getGroup() : userCommand instanceof Update ? ((Update)userCommand).getGroup() : ((Delete)userCommand).getGroup();
        ResolverUtil.resolveGroup(group, metadata);
        Object id = group.getMetadataID();
        // The procedure text is picked by command kind; a view without that kind of procedure
        // yields null and the error below.
        String sql = userCommand instanceof Insert ? metadata.getInsertPlan(id) : userCommand instanceof Update ? metadata.getUpdatePlan(id) : metadata.getDeletePlan(id);
        if (sql == null) {
            throw new QueryResolverException(QueryPlugin.Util.getString("Resolver.not_updatable", group, userCommand.getClass().getSimpleName().toUpperCase())); //$NON-NLS-1$
        }
        CreateUpdateProcedureCommand procedure;
        try {
            // The text must parse as an update procedure; any other command kind fails the cast.
            procedure = (CreateUpdateProcedureCommand)new QueryParser().parseCommand(sql);
        } catch (QueryParserException e) {
            throw new QueryResolverException(e, QueryPlugin.Util.getString("ERR.015.008.0013", group)); //$NON-NLS-1$
        }
        // A fresh symbol built from the metadata id and full name, so the procedure's view does
        // not depend on how the user command spelled the group.
        GroupSymbol view = new GroupSymbol(metadata.getFullName(id));
        view.setMetadataID(id);
        procedure.setVirtualGroup(view);
        procedure.setUserCommand(userCommand);
        // The virtual group is set before resolution, so the procedure takes the update-procedure
        // path and gets its INPUT, CHANGING and view groups.
        resolveCommand(procedure, metadata);
        return procedure;
    }

}

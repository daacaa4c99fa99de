/*
 * Resolves a procedure command (CreateUpdateProcedureCommand) whose block holds nested queries,
 * loops, assignments and temp-table writes. findCommandMetadata drives the work in a fixed order:
 * it resolves the variables the block reads, finds and checks the virtual group and the elements
 * named by criteria selectors, walks the command with ResolutionVisitor to resolve queries and
 * register temp groups, resolves the command's groups, then calls resolveBlockTargets twice. The
 * first block pass, against an adapter over the command's temporary metadata, resolves variables
 * and nested commands; the second, against the plain metadata, resolves IF and WHILE conditions
 * and assignment values. One TempMetadataStore is shared by that adapter and the visitor, so each
 * temp group the visitor adds becomes visible to later lookups through the adapter.
 */
package com.brabelia.query.resolver.update;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryParserException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.common.log.LogManager;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.query.analysis.AnalysisRecord;
import com.brabelia.query.function.FunctionDescriptor;
import com.brabelia.query.function.FunctionLibraryManager;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.metadata.TempMetadataAdapter;
import com.brabelia.query.metadata.TempMetadataID;
import com.brabelia.query.metadata.TempMetadataStore;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.resolver.QueryResolver;
import com.brabelia.query.resolver.QueryResolverSpi;
import com.brabelia.query.resolver.util.ExpressionResolver;
import com.brabelia.query.resolver.util.ExpressionValidator;
import com.brabelia.query.resolver.util.ResolverUtil;
import com.brabelia.query.resolver.util.SymbolResolver;
import com.brabelia.query.resolver.util.UpdateProcedureChecker;
import com.brabelia.query.resolver.util.VariableResolver;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.Delete;
import com.brabelia.query.sql.lang.Insert;
import com.brabelia.query.sql.lang.QueryCommand;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.SetQuery;
import com.brabelia.query.sql.lang.Update;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.proc.AssignmentStatement;
import com.brabelia.query.sql.proc.Block;
import com.brabelia.query.sql.proc.CommandStatement;
import com.brabelia.query.sql.proc.ExpressionStatement;
import com.brabelia.query.sql.proc.IfStatement;
import com.brabelia.query.sql.proc.LoopStatement;
import com.brabelia.query.sql.proc.CreateUpdateProcedureCommand;
import com.brabelia.query.sql.proc.CriteriaSelector;
import com.brabelia.query.sql.proc.Statement;
import com.brabelia.query.sql.proc.TranslateCriteria;
import com.brabelia.query.sql.proc.WhileStatement;
import com.brabelia.query.sql.scope.Scope;
import com.brabelia.query.sql.symbol.AggregateSymbol;
import com.brabelia.query.sql.symbol.AliasSymbol;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.ScalarSubquery;
import com.brabelia.query.sql.symbol.SingleElementSymbol;
import com.brabelia.query.sql.util.GroupCollector;
import com.brabelia.query.sql.util.ScopeUtil;
import com.brabelia.query.QueryPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolves update procedure commands: their blocks, statements and nested commands.
 */
public class UpdateProcedureResolver implements QueryResolverSpi {

    public void expandCommand(Command command, boolean dataType, QueryMetadataInterface metadata, AnalysisRecord analysis) throws QueryMetadataException,
                                                 QueryResolverException,
                                                 BrabeLiaComponentException {
        PreOrderNavigator.doVisit(command, new LanguageVisitor() {
        });
    }    

    /**
     * Sets the virtual group when the command has none, and for update procedures checks that
     * group and resolves the view elements that criteria selectors and translations name. When
     * isMapTransformation is true it also stores on the command a map from the virtual group's
     * elements to the expressions its virtual plan projects.
     */
    public void resolveUpdate(CreateUpdateProcedureCommand command, boolean isMapTransformation, QueryMetadataInterface metadata) throws QueryMetadataException,
        QueryResolverException,
        BrabeLiaComponentException {

        GroupSymbol virtualGroup = command.getVirtualGroup();

        // With no group set yet, the first external group not named INPUT or CHANGING (case
        // ignored) is taken, resolved and stored; for externals INPUT, vg the result is vg. This
        // search also runs for commands that are not update procedures, so they can end up with a
        // virtual group before the return below.
        if(virtualGroup == null) {
            Iterator grpIter = command.getExternalGroups().iterator();
            //search for non update procedure group
            while(grpIter.hasNext()) {
                GroupSymbol group = (GroupSymbol)grpIter.next();
                String grpName = group.getName(); 
                if(grpName.equalsIgnoreCase("INPUT") || 
                    grpName.equalsIgnoreCase("CHANGING")) {
                    //If the group is pseudo-group, don't add it as command group to update procedure
                } else {
                    virtualGroup = group;
                    ResolverUtil.resolveGroup(virtualGroup, metadata);
                    command.setVirtualGroup(virtualGroup);
                    
                    //found the group, break out
                    break;
                }
            }
        }
        
        //Return if it is not a update procedure command
        if(!command.isUpdateProcedure()) {
            return;   
        }
                
        // Only update procedures get here, so a procedure with no usable external group fails
        // instead of resolving against nothing.
        if(virtualGroup == null) {
            throw new QueryResolverException("ERR.015.008.0012", QueryPlugin.Util.getString("ERR.015.008.0012"));
        }
        
        UpdateProcedureChecker.checkVirtualGroup(command, virtualGroup, metadata);
        // the elements of HAS / TRANSLATE CRITERIA ON (...), and those that TRANSLATE's WITH maps, are the virtual group's
        final List selected = new ArrayList();
        // Pre-order walk over the whole command, gathering every selector's element list and the
        // left side of every WITH translation into one list.
        PreOrderNavigator.doVisit(command, new LanguageVisitor() {
            public void visit(CriteriaSelector obj) {
                selected.addAll(obj.getElements());
            }
            public void visit(TranslateCriteria obj) {
                // Each translation is cast to CompareCriteria, so a translation of any other kind
                // throws ClassCastException here; its left expression is taken as the view element
                // being mapped.
                for (int i = 0; obj.hasTranslations() && i < obj.getTranslations().size(); i++) {
                    selected.add(((CompareCriteria)obj.getTranslations().get(i)).getLeftExpression());
                }
            }
        });
        // All gathered elements resolve with the virtual group as the only group, so a name that
        // is not one of its elements fails resolution here.
        ResolverUtil.resolveElements(selected, Collections.singletonList(virtualGroup), null, metadata);
        if (isMapTransformation) {
            //Map the virtual group's elements to the values of its virtual plan
            Map elementMap = buildParameterMap(virtualGroup, parseVirtualPlan(virtualGroup, metadata));
            command.setSymbolMap(elementMap);
        }
    }

    /**
     * Reads the query text of the group's virtual plan, parses it and fully resolves it, so that
     * its projected symbols carry types before buildParameterMap reads them. A parse failure is
     * rethrown as a QueryResolverException naming the group; resolution errors propagate
     * unchanged.
     */
    private Command parseVirtualPlan(GroupSymbol virtualGroup, QueryMetadataInterface metadata) throws QueryMetadataException, QueryResolverException, BrabeLiaComponentException {
        String plan = metadata.getVirtualPlan(virtualGroup.getMetadataID()).getQuery();
        QueryParser parser = new QueryParser();
        Command procedure = null;
        try {
            procedure = parser.parseCommand(plan);
        } catch(QueryParserException e) {
            throw new QueryResolverException(e, "ERR.015.008.0013", QueryPlugin.Util.getString("ERR.015.008.0013", virtualGroup));
        }
        
        QueryResolver.resolveCommand(procedure, metadata);
        return procedure;
    }
    
    /**
     * Keys are new element symbols named group name, the separator text from the messages, then
     * the projected short name. Values are the underlying expressions. For a projected "x AS y" on
     * group "vg", the key is "vg", the separator, then "y", and it maps to x rather than to the
     * alias, an expression x too; an aggregate maps to itself. Two projected symbols with the same
     * short name produce equal keys, so the later one replaces the earlier entry.
     */
    private Map buildParameterMap(GroupSymbol group, Command plan) {
        String groupName = group.getName();

        //build up map from success command elements to virtual elements
        Map elementMap = new HashMap();
        
        Iterator iter = plan.getProjectedSymbols().iterator();
        while(iter.hasNext()) {
            SingleElementSymbol element = (SingleElementSymbol)iter.next();
            
            //Changing variable names into virtual group
            String name = element.getShortName();
            String newName = new StringBuffer().append(groupName).append(QueryPlugin.Util.getString("UpdateProcedureResolver.._1")).append(name).toString();
        
            ElementSymbol newSymbol = new ElementSymbol(newName);
            newSymbol.setGroupSymbol(group);

            //Look for inner assignment statement
            Expression value = element;
            if(element instanceof AliasSymbol) {
                value = ((AliasSymbol)element).getSymbol();
            }
            if(value instanceof ExpressionSymbol && !(value instanceof AggregateSymbol)) {
                value = ((ExpressionSymbol)value).getExpression();
            }
                        
            elementMap.put(newSymbol, value);
        }
        
        return elementMap;
    }

    /**
     * The command is cast to CreateUpdateProcedureCommand, so any other type fails with
     * ClassCastException. queryVars may be null; when given, every temp group the visitor defines
     * (cursor names, SELECT INTO and INSERT targets) is added to it as well as to the local store,
     * so the caller's store sees them too.
     */
    public void findCommandMetadata(Command command, TempMetadataStore queryVars, boolean isMapTransformation, QueryMetadataInterface metadata) throws QueryMetadataException,
        QueryResolverException,
        BrabeLiaComponentException {

        // Resolve nested commands and temporary groups of the command
        TempMetadataStore localVars = new TempMetadataStore();
        // localVars starts from the command's own temporary metadata, and this same store object
        // is wrapped by queryMetadata and handed to the visitor as its variables; groups the
        // visitor adds to it therefore resolve through queryMetadata.
        localVars.addData(command.getTemporaryMetadata());
        TempMetadataAdapter queryMetadata = new TempMetadataAdapter(metadata, localVars);
        resolveDeclaredVariables(((CreateUpdateProcedureCommand)command).getBlock(), null, queryMetadata);
        // the view's elements that HAS / TRANSLATE CRITERIA name, before the queries that hold them
        this.resolveUpdate((CreateUpdateProcedureCommand)command, isMapTransformation, metadata);

        // The visitor takes the plain metadata to build per-command adapters, and queryMetadata to
        // resolve the group symbols it creates against the shared store.
        ResolutionVisitor visitor = new ResolutionVisitor(metadata, queryMetadata, localVars, queryVars);
        PreOrderNavigator.doVisit(command, visitor);
        
        // Rethrow any error recorded by the visitor
        if(visitor.getError() != null) {
            // Every recorded error reaches the caller as a BrabeLiaComponentException, because
            // recordError wraps resolver and metadata errors.
            throw visitor.getError();
        }

        // Resolve groups
        ResolverUtil.resolveCommandGroups(command, queryMetadata);
        
        // Resolve targets
        resolveBlockTargets(command, queryMetadata, true);
        
        // Runs after the pass above, which used queryMetadata with requireTargets true and
        // resolved grouped variables and nested commands. This pass uses the plain metadata with
        // requireTargets false: it resolves IF and WHILE conditions as criteria, resolves
        // assignment targets and converts or rejects assignment values whose type differs from the
        // variable's.
        resolveBlockTargets(command, metadata, false);

    }

    /**
     * Resolves the variables that the statements of the block and of its inner blocks read, each
     * against the scope of its block, so that the visitor below resolves queries that read them.
     */
    private void resolveDeclaredVariables(Block block, Scope parentScope, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        // Each block gets its own scope linked to the enclosing block's scope, so a part can
        // resolve variables from its own block and the blocks around it.
        Scope scope = ScopeUtil.createScope(block);
        scope.setParent(parentScope);
        for (final Iterator i = block.getStatements().iterator(); i.hasNext();) {
            // Walks the direct children of each statement; a child Block recurses with this
            // block's scope as parent, and any other child is resolved below.
            for (final Iterator j = PreOrderNavigator.getChildren((Statement)i.next(), false).iterator(); j.hasNext();) {
                Object part = j.next();
                if (part instanceof Block) {
                    resolveDeclaredVariables((Block)part, scope, metadata);
                } else {
                    // the part, an assignment's command and the queries in them (subqueries too), each with its own elements
                    final List queries = new ArrayList();
                    PreOrderNavigator.doVisit(part, new LanguageVisitor() {
                        public void visit(Query obj) {
                            queries.add(obj);
                        }
                    });
                    // The part itself is added after the queries found inside it, or, for a
                    // ScalarSubquery, its command instead; every entry then goes to
                    // resolveVariables with false.
                    queries.add(part instanceof ScalarSubquery ? ((ScalarSubquery)part).getCommand() : part);
                    VariableResolver.resolveVariables(queries, scope, metadata, false);
                }
            }
        }
    }

    /**
     * Walks the procedure command in pre-order, resolving loop cursor queries, queries, SELECT
     * INTO a temp group and INSERT into a temp group against the variables gathered so far, and
     * registers every temp group it defines. Groups it creates are appended as external groups to
     * Query and Insert commands visited afterwards, so later statements can reference earlier
     * cursors and temp tables but earlier ones cannot reference later ones. Errors are not thrown
     * during the walk: recordError stores one and sets the abort flag, and the caller rethrows it.
     */
    private static final class ResolutionVisitor extends LanguageVisitor {
        private final QueryMetadataInterface metadata;
        private final TempMetadataAdapter queryMetadata;
        /**
         * The shared store also wrapped by queryMetadata; every temp group defined during the walk
         * is added here.
         */
        private final TempMetadataStore variables;
        /**
         * The caller's store; may be null, in which case temp groups are kept only locally.
         */
        private final TempMetadataStore parentVariables;
        private BrabeLiaComponentException error;
        /**
         * Group symbols successfully resolved by addTemporaryGroup, in creation order; later Query
         * and Insert commands get them as external groups.
         */
        private List createdGroups;

        private ResolutionVisitor(QueryMetadataInterface metadata, TempMetadataAdapter queryMetadata, TempMetadataStore variables, TempMetadataStore parentVariables) {
            this.metadata = metadata;
            this.queryMetadata = queryMetadata;
            this.variables = variables;
            this.parentVariables = parentVariables;
            this.createdGroups = new ArrayList();
        }
        
        /**
         * Any exception that is not already a BrabeLiaComponentException is wrapped in one; a
         * later error replaces an earlier one, and setAbort(true) sets the visitor's abort flag.
         */
        protected void recordError(BrabeLiaException e) {
            if(e instanceof BrabeLiaComponentException) {
                this.error = (BrabeLiaComponentException) e;
            } else {
                this.error = new BrabeLiaComponentException(e);
            }
            setAbort(true);
        }
        
        /** 
         * @return Returns the error.
         */
        public BrabeLiaComponentException getError() {
            return error;
        }
        
        public List getCreatedGroups() {
            return this.createdGroups;
        }
        
        /**
         * The cursor query is resolved against its own temporary metadata plus the variables
         * collected so far, as a SELECT is. Its projected types then define a temp group named
         * after the cursor, which later commands can reference.
         */
        public void visit(LoopStatement command) {
            Command query = command.getCommand();
            try {
                // The cursor query sees its own temporary metadata plus every variable and temp
                // group gathered so far, through a fresh store built for it alone.
                TempMetadataStore localVariables = new TempMetadataStore(query.getTemporaryMetadata());
                localVariables.addData(this.variables.getData());
                TempMetadataAdapter localQueryMetadata = new TempMetadataAdapter(metadata, localVariables);
                SimpleQueryResolver resolver = new SimpleQueryResolver();
                // The projected symbols of the resolved cursor query become the columns of a temp
                // group named after the cursor.
                List types = resolver.resolveProjectedSymbols(query, localQueryMetadata);
                this.variables.addTempGroup(command.getCursorName(), types);
                if (this.parentVariables != null) {
                    this.parentVariables.addTempGroup(command.getCursorName(), types);    
                }
                // Must follow addTempGroup, because resolving the group symbol looks the name up
                // through queryMetadata, which wraps this.variables; in the other order the lookup
                // would not find the cursor.
                addTemporaryGroup(command.getCursorName(), this.queryMetadata);
            } catch(BrabeLiaException e) {
                recordError(e);
            }
        }
        
        /**
         * A group that resolves is added to createdGroups; one that fails is recorded as an error
         * and left out, so later commands do not receive it.
         */
        private void addTemporaryGroup(String name, QueryMetadataInterface queryMetadata) {
            try {
                GroupSymbol group = new GroupSymbol(name);   
                ResolverUtil.resolveGroup(group, queryMetadata);
                createdGroups.add(group);
            } catch(BrabeLiaException e) {
                recordError(e);
            }
        }
    
        /**
         * Earlier-created groups are first added as external groups, then the query is resolved
         * against a store combining its own temporary metadata and the procedure's variables.
         */
        public void visit(Query command) {
            // Add special temporary groups to metadata
            addCreatedGroups(command);
                        
            // Resolve command
            TempMetadataStore localVariables = new TempMetadataStore(command.getTemporaryMetadata());
            // The query's own temporary metadata is the base, and the procedure's variables are
            // added on top.
            localVariables.addData(this.variables.getData());
            TempMetadataAdapter localQueryMetadata = new TempMetadataAdapter(metadata, localVariables);

            try {
                SimpleQueryResolver resolver = new SimpleQueryResolver();
                resolver.resolveQuery(command, localVariables, localQueryMetadata);
                
                // The command's temporary metadata is replaced with everything in the local store,
                // including the procedure's variables, and only when resolution succeeded.
                command.setTemporaryMetadata(localVariables.getData());
                
            } catch(BrabeLiaException e) {
                recordError(e);
            }
            
            //resolve select into a temporary group
            if (command.getInto() != null && command.getInto().getGroup().isTempGroupSymbol()) {
                // Only a SELECT INTO whose target is a temp group gets here; the target becomes a
                // temp group whose columns are the select's projected symbols.
                try {
                    GroupSymbol virtualGroup = command.getInto().getGroup();
                    // The query's groups and its external groups are resolved against
                    // queryMetadata, so earlier cursors and temp tables are found.
                    Set groups = GroupCollector.getGroups(command, true);
                    
                    //add and resolve sub-group
                    for (final Iterator i = groups.iterator(); i.hasNext();) {
                        GroupSymbol group  = (GroupSymbol)i.next();
                        ResolverUtil.resolveGroup(group, this.queryMetadata);
                    }
                    
                    //resolve external groups
                    if(command.getExternalGroups() != null) {
                        for (final Iterator i = command.getExternalGroups().iterator(); i.hasNext();) {
                            GroupSymbol group  = (GroupSymbol)i.next();
                            ResolverUtil.resolveGroup(group, this.queryMetadata);
                        }        
                    }
                    // Resolves the select's symbols against the query's groups and external
                    // groups; a failure at this step is not recorded, and the projected symbols
                    // are read afterwards as they stand.
                    try {
                        SymbolResolver.resolveSymbols(command.getSelect(), groups, command.getExternalGroups(), localQueryMetadata);
                    } catch(BrabeLiaException e) {
                    }
                    List returnElements = command.getSelect().getProjectedSymbols();
                    // When the select projects nothing, its all-symbols are expanded from the FROM
                    // clause groups against the plain metadata and the list is read again.
                    if (returnElements.isEmpty()) {
                        SimpleQueryResolver.expandAllSymbols(command.getSelect(), command.getFrom(), groups, this.metadata);
                        returnElements = command.getSelect().getProjectedSymbols();
                    }
                    // Registers the INTO group, with the select's projected symbols as its
                    // columns, in both stores and in createdGroups.
                    recordAssignment(virtualGroup, returnElements, 1);
                } catch(BrabeLiaException e) {
                    recordError(e);
                }
            }
        }   

        /** The subqueries of an UPDATE or DELETE see its group (correlation), as those of a query see its groups. */
        public void visit(Update command) {
            addOuterGroup(command, command.getGroup());
        }

        public void visit(Delete command) {
            addOuterGroup(command, command.getGroup());
        }

        /**
         * Resolves the target group through queryMetadata, recording any failure, then adds it as
         * an external group to every Query nested anywhere in the command. Because the outer walk
         * is pre-order, this runs before those nested queries are visited, so they resolve with
         * the group already among their external groups.
         */
        private void addOuterGroup(Command command, final GroupSymbol group) {
            try {
                ResolverUtil.resolveGroup(group, this.queryMetadata);
            } catch(BrabeLiaException e) {
                recordError(e);
            }
            PreOrderNavigator.doVisit(command, new LanguageVisitor() {
                public void visit(Query obj) {
                    obj.addExternalGroup(group);
                }
            });
        }

        /**
         * Adds each created group the command does not already have; with none created yet it does
         * nothing.
         */
        private void addCreatedGroups(Command command) {
            if (createdGroups.size() > 0) {
                for (Iterator i = createdGroups.iterator(); i.hasNext();) {
                    GroupSymbol group = (GroupSymbol)i.next();
                    if (!command.getExternalGroups().contains(group)) {
                        command.addExternalGroup(group);
                    }
                }
            }            
        }
        
        /**
         * Only inserts into a temp group are handled; their column list defines that temp group
         * for later statements.
         */
        public void visit(Insert command) {
        	addCreatedGroups(command);
                        
            if (command.getGroup().isTempGroupSymbol()) {
                // Same per-command store as for queries: the insert's temporary metadata plus the
                // procedure's variables.
                TempMetadataStore localVariables = new TempMetadataStore(command.getTemporaryMetadata());
                localVariables.addData(this.variables.getData());
                TempMetadataAdapter localQueryMetadata = new TempMetadataAdapter(this.metadata, localVariables);
                InsertResolver resolver = new InsertResolver();
                try {
                    //resolve external groups
                    for (final Iterator i = command.getExternalGroups().iterator(); i.hasNext();) {
                        GroupSymbol group  = (GroupSymbol)i.next();
                        ResolverUtil.resolveGroup(group, this.queryMetadata);
                    }

                    //resolve symbols
                    final Collection allSymbols = new HashSet();
                    for (final Iterator i = command.getValues().iterator(); i.hasNext();) {
                     	final Expression expr = (Expression)i.next();
                        SymbolResolver.resolveSymbols(expr, allSymbols, command.getExternalGroups(), localQueryMetadata);
                        ExpressionResolver.resolveExpression(expr, localQueryMetadata);
                        ExpressionValidator.validateExpression(expr, localQueryMetadata); 
                    }
                    // the types of the columns of a query's rows
                    if (command.getQueryExpression() != null) {
                        new SimpleQueryResolver().resolveProjectedSymbols(command.getQueryExpression(), localQueryMetadata);
                    }
                    
                } catch (BrabeLiaException err) {
                    //if exceptions encountered this should just continue to resolve
                }
                
                // Errors from resolveInsert are not recorded, as with the value resolution above.
                try {
                    resolver.resolveInsert(command);
                } catch(QueryResolverException err) {
                    //if exceptions encountered this should just continue to resolve
                }
                // The target temp group is registered with the insert's column list, whether or
                // not the resolution steps above succeeded.
                recordAssignment(command.getGroup(), command.getVariables(), 2);
            }
        }
        
        /**
         * Adds the group to the shared store and to the parent store when there is one, then
         * resolves its symbol through queryMetadata; that order lets the lookup find the name just
         * added.
         */
        private void recordAssignment(GroupSymbol virtualGroup, List outputElementsOrTypes, int type) {
            this.variables.addTempGroup(virtualGroup.getName(), outputElementsOrTypes);
            if (this.parentVariables != null) {
                this.parentVariables.addTempGroup(virtualGroup.getName(), outputElementsOrTypes);    
            }
            addTemporaryGroup(virtualGroup.getName(), this.queryMetadata);
        }
    }

    public void findChildCommandMetadata(Command command, TempMetadataStore queryVars, boolean isMapTransformation, QueryMetadataInterface metadata) throws QueryMetadataException,
        QueryResolverException,
        BrabeLiaComponentException {
        
        PreOrderNavigator.doVisit(command, new LanguageVisitor() {
        });
    }
    
    public void resolveCommand(Command command, boolean isMapTransformation, QueryMetadataInterface metadata) throws QueryMetadataException,
        QueryResolverException,
        BrabeLiaComponentException {
    }

    /** 
     * Resolves the statements of the procedure's block against the given metadata.
     * @param command Update procedure command
     * @param metadata Metadata to resolve against
     * @throws QueryResolverException
     * @throws BrabeLiaComponentException
     * @throws QueryMetadataException
     */
    public void resolveBlockTargets(Command command, QueryMetadataInterface metadata, boolean requireTargets) throws QueryMetadataException,
                                           QueryResolverException,
                                           BrabeLiaComponentException {

        // The command is cast to CreateUpdateProcedureCommand; its external groups become the
        // groups every block may add to its scope.
        CreateUpdateProcedureCommand plan = (CreateUpdateProcedureCommand)command;
        Collection groups = command.getExternalGroups();
        
        // planCommand is the command's isUpdateProcedure flag, and requireTargets reaches
        // resolveStatement as its resolveInputsOnly parameter.
        this.resolveBlock(plan, plan.getBlock(), groups, null, metadata, requireTargets, plan.isUpdateProcedure());
    }

    /**
     * Builds the block's scope, fills it, links it to parentScope and resolves each statement
     * against it; nested blocks come back here through resolveStatement with this scope as their
     * parent.
     */
    private void resolveBlock(CreateUpdateProcedureCommand procedure, Block block, Collection groups, Scope parentScope, QueryMetadataInterface metadata, boolean requireTargets, boolean planCommand) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        LogManager.logTrace("QUERY_RESOLVER", new Object[]{"Resolving block", block});
        
        Object groupID;
        List elements; 
        
        //get scope for this block
        Scope scope = ScopeUtil.createScope(block);                
        // Only the outermost block, called with a null parent, declares ROWS_UPDATED; nested
        // blocks reach it through their parent chain.
        if (parentScope == null) {
            // ROWS_UPDATED: the integer variable whose value the procedure returns
            ElementSymbol rowsUpdated = new ElementSymbol("ROWS_UPDATED"); //$NON-NLS-1$
            rowsUpdated.setType(DataTypeManager.DefaultDataClasses.INTEGER);
            rowsUpdated.setMetadataID(new TempMetadataID(rowsUpdated.getName(), rowsUpdated.getType()));
            scope.addSymbol(rowsUpdated);
        }
                
        //Add temp groups as virtual groups
        if(!planCommand && groups != null && !groups.isEmpty()) {
                        
            // For commands that are not update procedures, each element of every external group
            // the metadata knows is added to this block's scope with its full name, type and
            // group; this repeats in every nested block. A group the metadata cannot find is
            // skipped by the continue below rather than failing the block.
            for (final Iterator i = groups.iterator(); i.hasNext();) {
                GroupSymbol group = (GroupSymbol)i.next();
                
                String name = group.getName();
    
                try {
                    groupID = metadata.getGroupID(name);
                } catch (QueryMetadataException err) {
                    continue;
                }
    
                elements = metadata.getElementIDsInGroupID(groupID);
                
                GroupSymbol newSymbol = new GroupSymbol(name);
                newSymbol.setMetadataID(groupID);
                for (final Iterator j = elements.iterator(); j.hasNext();) {
                    Object elementID = j.next();
                    ElementSymbol newElement = new ElementSymbol(metadata.getFullName(elementID));
                    newElement.setMetadataID(elementID);
                    newElement.setType(DataTypeManager.getDataTypeClass(metadata.getElementType(elementID)));
                    newElement.setGroupSymbol(newSymbol);
                    scope.addSymbol(newElement);                    
                }
            }                
        }

        // The parent link is set after this block's own symbols have been added.
        if (parentScope != null) {
            scope.setParent(parentScope);
        }
        
        //resolve each statement in a block
        for (final Iterator i = block.getStatements().iterator(); i.hasNext();) {
            // Statements are resolved one by one in block order.
            Statement statement = (Statement)i.next();
            resolveStatement(procedure, statement, groups, scope, metadata, requireTargets, planCommand);
        }
    }

    /**
     * With resolveInputsOnly true (first pass) statements resolve their variables and nested
     * commands; with false (second pass) conditions are resolved as criteria and assignment values
     * are type-checked. Both passes recurse into nested blocks with the current scope as their
     * parent.
     */
    private void resolveStatement(CreateUpdateProcedureCommand command, Statement statement, Collection groups, Scope scope, QueryMetadataInterface metadata, boolean resolveInputsOnly, boolean commandIsPlan) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        LogManager.logTrace("QUERY_RESOLVER", new Object[]{"Resolving statement", statement});
        
        switch(statement.getType()) {
            case Statement.TYPE_IF: {
                IfStatement ifStmt = (IfStatement) statement;
                Criteria crit = ifStmt.getCondition();
                // First pass resolves only the condition's variables with false; the second
                // resolves them with true and then resolves the whole condition as criteria.
                if (resolveInputsOnly) {
                    VariableResolver.resolveVariables(crit, scope, metadata, false);
                } else {
                    VariableResolver.resolveVariables(crit, scope, metadata, true);
                    QueryResolver.resolveCriteria(crit, metadata);
                }
                // The IF block and, when present, the ELSE block each get their own scope whose
                // parent is this one.
                resolveBlock(command, ifStmt.getIfBlock(), groups, scope, metadata, resolveInputsOnly, commandIsPlan);
                if (ifStmt.hasElseBlock()) {
                    resolveBlock(command, ifStmt.getElseBlock(), groups, scope, metadata, resolveInputsOnly, commandIsPlan);                        
                }
                break;
            }
            case Statement.TYPE_COMMAND: {
                CommandStatement commandStmt = (CommandStatement) statement;
                Command query = commandStmt.getCommand();    
                // Commands are resolved only in the first pass; the second does nothing for a
                // command statement.
                if (resolveInputsOnly) {
                	VariableResolver.resolveGroupedVariables(commandStmt, scope, groups, metadata, false);
                    resolveNested(query, metadata);
                    // Only commands in procedures that are not update procedures are recorded as
                    // sub-commands.
                    if(!command.isUpdateProcedure()) {
                        command.addSubCommand(query);    
                    }
                }
                break;
            }
            case Statement.TYPE_ERROR:
                // Error statements are resolved only in the first pass, with true passed to
                // resolveVariables.
                if (resolveInputsOnly) {
                    VariableResolver.resolveVariables(((ExpressionStatement) statement).getExpression(), scope, metadata, true);
                }
                break;
            case Statement.TYPE_DECLARE:
            case Statement.TYPE_ASSIGNMENT: {
                AssignmentStatement assign = (AssignmentStatement)statement;
                // First pass: variables with groups. An assignment's command has its symbols
                // resolved here only when the procedure is not an update procedure; the second
                // pass below does so only when it is, so each such command has its symbols
                // resolved in exactly one of the passes.
                if (resolveInputsOnly) {
                	VariableResolver.resolveGroupedVariables(assign, scope, groups, metadata, false);
                	if (assign.hasCommand() && !command.isUpdateProcedure()) {
                        SymbolResolver.resolveSymbols(assign, GroupCollector.getGroups(assign.getCommand(), false), null, metadata);
                    }
                    break;
                }
                // Declarations do not resolve their target variable here.
                if (statement.getType() != Statement.TYPE_DECLARE) {
                    // In the second pass a plain assignment resolves its target variable against
                    // the scope; a declaration skips this.
                    VariableResolver.resolveVariables(assign.getVariable(), scope, metadata, true);
                }
                
                if (assign.hasCommand()) {
                    if (command.isUpdateProcedure()) {
                        SymbolResolver.resolveSymbols(assign, GroupCollector.getGroups(assign.getCommand(), false), null, metadata);
                    }
                    break;
                }
                
                Expression expr = assign.getExpression();
                if (expr == null) {
                    // a variable declared without a value starts as null
                    break;
                }
                
                // The value's symbols and then the expression itself are resolved before its type
                // is read.
                SymbolResolver.resolveExpressionSymbols(expr, metadata);
                ExpressionResolver.resolveExpression(expr, metadata);
                
                //convert value if we need to
                Class variableType = assign.getVariable().getType();
                Class valueType = expr.getType();
                // Conversion happens only when the two type classes differ.
                if (!variableType.equals(valueType)) {
                    String variableTypeName = DataTypeManager.getDataTypeName(variableType);
                    String valueTypeName = DataTypeManager.getDataTypeName(valueType);

                    // a constant converts to the variable's type as an INSERT's value to its column's
                    if (DataTypeManager.getImplicitConversions(valueTypeName).contains(variableTypeName) || expr instanceof Constant) {
                        // Taken when the value's type converts implicitly to the variable's type,
                        // or when the value is a Constant even without an implicit conversion; a
                        // string constant assigned to an integer variable is wrapped in a
                        // conversion by the Constant test. Any other mismatch throws below.
                        assign.setExpression(createConversion(valueTypeName, variableTypeName, expr));
                    } else {
                        throw new QueryResolverException("ERR.015.008.0014", QueryPlugin.Util.getString("ERR.015.008.0014", assign));
                    }
                }
                break;
            }
            case Statement.TYPE_LOOP: {
                LoopStatement loopStmt = (LoopStatement)statement;
                // A cursor name that reads as a temp group name is rejected, since the cursor
                // itself is registered as a temp group by ResolutionVisitor.
                if (GroupSymbol.isTempGroupName(loopStmt.getCursorName())) {
                    String msg = QueryPlugin.Util.getString("ResolveVariablesVisitor.reserved_word_for_temporary_used", loopStmt.getCursorName());
                    throw new QueryResolverException(msg);
                }
                if (resolveInputsOnly) {
                	// In the first pass the cursor's command has its variables resolved with the
                	// statement's groups; the loop body is resolved in both passes.
                	VariableResolver.resolveGroupedVariables(loopStmt.getCommand(), scope, groups, metadata, false);
                }
                
                resolveBlock(command, loopStmt.getBlock(), groups, scope, metadata, resolveInputsOnly, commandIsPlan);
                break;
            }
            case Statement.TYPE_WHILE: {
                WhileStatement whileStmt = (WhileStatement) statement;
                Criteria crit = whileStmt.getCondition();
                if (resolveInputsOnly) {
                    // Unlike IF, the first pass resolves the WHILE condition with the grouped
                    // variant, which also takes the external groups.
                    VariableResolver.resolveGroupedVariables(crit, scope, groups, metadata, false);
                } else {
                    VariableResolver.resolveVariables(crit, scope, metadata, true);
                    QueryResolver.resolveCriteria(crit, metadata);
                }
                resolveBlock(command, whileStmt.getBlock(), groups, scope, metadata, resolveInputsOnly, commandIsPlan);
                break;
            }
            // BREAK and CONTINUE have nothing to resolve.
            case Statement.TYPE_BREAK:
            case Statement.TYPE_CONTINUE:
                break;
            default:
                // Any statement type not listed above fails resolution, with the type named in the
                // message.
                throw new QueryResolverException("ERR.015.008.0015", QueryPlugin.Util.getString("ERR.015.008.0015", statement.getType()));
        }
    }

    /**
     * Queries and set queries are fully resolved by QueryResolver; any other command only has its
     * symbols resolved against the groups it names itself.
     */
    private void resolveNested(Command nestedCommand, QueryMetadataInterface metadata) throws QueryResolverException, BrabeLiaComponentException, QueryMetadataException {
        if (nestedCommand instanceof Query) {
            resolveQuery((Query)nestedCommand, metadata);
        } else if (nestedCommand instanceof SetQuery) {
            resolveSetQuery((SetQuery)nestedCommand, metadata);
        }
        else {
            Collection groups = GroupCollector.getGroups(nestedCommand, false);
            SymbolResolver.resolveCommandSymbols(nestedCommand, groups, metadata);    
        }        
    }

    private void resolveQuery(Query nestedCommand, QueryMetadataInterface metadata) throws QueryResolverException, BrabeLiaComponentException, QueryMetadataException {
        QueryResolver.resolveCommand(nestedCommand, metadata);
    }

    private void resolveSetQuery(SetQuery nestedCommand, QueryMetadataInterface metadata) throws QueryResolverException, BrabeLiaComponentException, QueryMetadataException {
        QueryResolver.resolveCommand(nestedCommand, metadata);
    }

    /**
     * @return the expression converted from the one type to the other (named as the engine names
     * types)
     */
    private Expression createConversion(String fromType, String toType, Expression expr) throws QueryResolverException {
        // Looks up the class for the toType name and has ResolverUtil wrap expr in a conversion to
        // it; the caller replaces the assignment's value with the result.
        return ResolverUtil.convertExpression(expr, DataTypeManager.getDataTypeClass(toType));
    }
}

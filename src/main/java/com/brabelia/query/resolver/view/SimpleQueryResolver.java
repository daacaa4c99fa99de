/*
 * Resolves and expands plain SELECT queries. expandCommand binds metadata, registers every
 * subquery command with the outer query and replaces virtual groups with parsed view definitions,
 * or with a read of their materialized table. findChildCommandMetadata and resolveProjectedSymbols
 * resolve FROM-clause subqueries bottom-up and register each as a temporary group so outer
 * references can bind to its columns. resolveCommand then binds elements, criteria, sort,
 * wildcards and option parameters in a fixed order, and getVariableValues collects procedure input
 * values from the criteria. The class keeps no instance state beyond one constant; each expansion
 * call shares a single parser across the virtual groups it expands.
 */
package com.brabelia.query.resolver.view;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryParserException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.api.exception.query.UnresolvedSymbolDescription;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.core.BrabeLiaRuntimeException;
import com.brabelia.query.resolver.QueryResolverSpi;
import com.brabelia.query.sql.symbol.ScalarSubquery;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.Symbol;
import com.brabelia.query.sql.symbol.AliasSymbol;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.MultiValueSymbol;
import com.brabelia.query.sql.symbol.WildcardSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.SelectItem;
import com.brabelia.query.sql.lang.QueryOptions;
import com.brabelia.query.sql.lang.SubquerySetCriteria;
import com.brabelia.query.sql.lang.JoinPredicate;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.GroupReference;
import com.brabelia.query.sql.lang.SubqueryCompareCriteria;
import com.brabelia.query.sql.lang.SetQuery;
import com.brabelia.query.sql.lang.Select;
import com.brabelia.query.sql.lang.IsNullCriteria;
import com.brabelia.query.sql.lang.SubqueryFromClause;
import com.brabelia.query.sql.lang.FromClause;
import com.brabelia.query.sql.lang.ExistsCriteria;
import com.brabelia.query.sql.lang.Option;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.navigator.ReferenceReplacer;
import com.brabelia.query.sql.util.GroupCollector;
import com.brabelia.query.sql.util.ReferenceMap;
import com.brabelia.query.metadata.TempMetadataStore;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.metadata.TempMetadataAdapter;
import com.brabelia.query.analysis.ValidationFailure;
import com.brabelia.query.analysis.AnalysisRecord;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.plan.model.VirtualPlan;
import com.brabelia.query.resolver.util.MetadataResolverUtil;
import com.brabelia.query.resolver.util.ConstraintResolver;
import com.brabelia.query.resolver.util.SortResolver;
import com.brabelia.query.resolver.util.ProjectionResolver;
import com.brabelia.query.resolver.util.CriteriaResolver;
import com.brabelia.query.resolver.util.FromResolver;
import com.brabelia.query.resolver.util.ElementResolver;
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
 * <p> The query resolution process does the following:
 * 
 * <li> {@link WildcardSymbol WildcardSymbol} expansion is performed when the user writes queries like Select * from BQT1.SmallA.  The * would be considered a WildcardSymbol.</li>
 * <li> expanding virtual groups into their plans, or into their materialized tables</li>
 * <li> checking the from clause for duplicate groups</li>
 *</p>
 */
public class SimpleQueryResolver implements QueryResolverSpi{ 
	
	/**
	 * findWildcardGroup strips this suffix at its last occurrence, so a wildcard named "a.b.*"
	 * looks up the group "a.b".
	 */
	private static final String WILDCARD_SUFFIX = ".*"; //$NON-NLS-1$
    
    /**
     * The command must be a Query or the cast throws ClassCastException. When useMetadataCommands
     * is false, no metadata is bound and no virtual group is expanded; only subquery commands are
     * registered with the query.
     */
    public void expandCommand(Command command, final boolean useMetadataCommands, final QueryMetadataInterface metadata, final AnalysisRecord analysis) throws QueryMetadataException, QueryResolverException, BrabeLiaComponentException {
    	final Query query = (Query) command;
    	
		// Metadata IDs are bound first so that the visitor below can ask whether each referenced
		// group is virtual; a group left without an ID is skipped there.
		if (useMetadataCommands) {
			MetadataResolverUtil metadataResolver = new MetadataResolverUtil(metadata);
			PreOrderNavigator.doVisit(query, metadataResolver);
		}

		// Each subquery form (FROM subquery, IN subquery, EXISTS, quantified comparison, scalar
		// subquery) contributes its command as a sub command of the outer query.
		LanguageVisitor visitor = new LanguageVisitor() {
			private QueryParser planReader;
			public void visit(SubqueryFromClause symbol){
			    query.addSubCommand(symbol.getCommand());
			}
			public void visit(SubquerySetCriteria symbol){
		        query.addSubCommand(symbol.getCommand());
			}
			public void visit(ExistsCriteria symbol){
			    query.addSubCommand(symbol.getCommand());
			}
			public void visit(SubqueryCompareCriteria symbol){
			    query.addSubCommand(symbol.getCommand());
			}
			public void visit(ScalarSubquery symbol){
			    query.addSubCommand(symbol.getCommand());
			}			    
		    public void visit(GroupReference reference) {
		    	if (useMetadataCommands) {
			    	try {
						GroupSymbol groupElement = reference.getGroup();
						// The null check comes before isVirtualGroup, so an unbound group is never
						// sent to the metadata lookup.
						if (groupElement.getMetadataID() != null && metadata.isVirtualGroup(groupElement.getMetadataID())) {
							// One QueryParser is created on first need and shared by every virtual
							// group expanded in this call.
							if (planReader == null) {
								planReader = new QueryParser();
							}
							expandVirtualGroup(groupElement, query, metadata, planReader, analysis); 
						}
					} catch (QueryMetadataException e) {
						throw new BrabeLiaRuntimeException(e);
					} catch (QueryResolverException e) {
						throw new BrabeLiaRuntimeException(e);
					} catch (BrabeLiaComponentException e) {
						throw new BrabeLiaRuntimeException(e);
					}
		    	}
		    }    	
		};
		
		// The visitor can only throw unchecked exceptions, so checked failures arrive wrapped in
		// BrabeLiaRuntimeException. They are unwrapped here and rethrown with their original
		// checked type.
		try{
		    PreOrderNavigator.doVisit(query, visitor);
	    }catch (BrabeLiaRuntimeException e){
	        Throwable child = e.getChild();
	        if (child instanceof QueryMetadataException) {
				throw (QueryMetadataException)child;
			} else if (child instanceof QueryResolverException) {
				throw (QueryResolverException)child;
			} else if (child instanceof BrabeLiaComponentException) {
				throw (BrabeLiaComponentException)child;
			} 
	    }
	}

    /**
     * Picks the plan that stands in for a virtual group. A group with no materialization uses its
     * virtual plan. A materialized group uses its virtual plan when NOCACHE covers it, or when the
     * query inserts into its materialization or stage table (loading it). In any other case it
     * reads the materialized table. Example: view V materialized to M, queried as SELECT * FROM V
     * with no option, becomes the plan SELECT * FROM M; SELECT ... INTO M FROM V keeps V's own
     * definition so the load reads the source.
     */
    private void expandVirtualGroup(GroupSymbol groupElement, Command command, QueryMetadataInterface metadata, QueryParser planReader, AnalysisRecord analysis) throws QueryMetadataException, QueryResolverException, BrabeLiaComponentException {
		VirtualPlan plan = null;
		Object groupID = groupElement.getMetadataID();
		// The command is cast to Query here, so this method only serves SELECT commands, which is
		// all expandCommand passes.
		boolean isInsert = (((Query)command).getInto() != null)?true:false;
		boolean matTableUpdate = false;
		boolean useVirtualPlan = false;
		
		if(metadata.hasMaterialization(groupID)){ //only do this processing if this group has a materialized view	 					
		    //if this is an insert to a materialized view
		    if(isInsert){
			    // Both checks compare metadata IDs, so an insert counts as a load only when its
			    // INTO group resolves to the very materialization or stage table of this group.
			    Object intoID = ((Query)command).getInto().getGroup().getMetadataID();
			    Object mat = metadata.getMaterialization(groupID);
			    Object matTable = metadata.getMaterializationStage(groupID);

			    if(mat != null){
			        matTableUpdate = (mat.equals(intoID));
			    }
			    if(matTable!=null && !matTableUpdate){
			        matTableUpdate = (matTable.equals(intoID));//if there is a stage table, check if this is an insert into the staging table
			    }			    
		    }

			Option option = command.getOption();
			// NOCACHE with a null or empty group list applies to every group, which is checked
			// before the named-group lookup.
			if(option != null && option.isNoCache() && (option.getNoCacheGroups() == null || option.getNoCacheGroups().isEmpty())){
			    //option set without groups, use the virtual plan for every group
			    useVirtualPlan = true;
			}else{
			    // When option is null this passes null, and containsGroup returns false. The group
			    // is then redirected or loaded, never planned virtually.
			    useVirtualPlan = containsGroup(groupID, option!=null?option.getNoCacheGroups():null, metadata);
			}

			if(useVirtualPlan){
				//the option names this group, so the virtual plan is used instead of the materialized table
				plan = metadata.getVirtualPlan(groupID);
				String usingTable = metadata.getFullName(metadata.getMaterialization(groupID));
				reportMaterializationNotUsed(groupElement, analysis, usingTable);
			}else if(!matTableUpdate){
			    String virtualName = metadata.getFullName(groupID);
			    String matTableName = metadata.getFullName(metadata.getMaterialization(groupID));
			    // This plan text is built, not read from metadata, and is parsed below like any
			    // other plan; it has no child plans.
			    plan = new VirtualPlan(virtualName, "SELECT * FROM " + matTableName); //$NON-NLS-1$
				reportRedirectedToMaterialization(groupElement, analysis, matTableName);
			}else{
				plan = metadata.getVirtualPlan(groupID);
				reportLoadingMaterialization(groupElement, analysis);
			}            
        } else {
			plan= metadata.getVirtualPlan(groupID);
			// an option without groups also goes down into the view's definition, to the views it reads
			Option option = command.getOption();
			// Only NOCACHE without groups is carried into the view's definition; a NOCACHE naming
			// groups does not propagate past this level.
			useVirtualPlan = option != null && option.isNoCache() && (option.getNoCacheGroups() == null || option.getNoCacheGroups().isEmpty());
		}
        // With no plan the group stays an ordinary group reference: no sub command and no view
        // command entry are added.
        if (plan == null) {
            return;
        }
		// Passing useVirtualPlan on makes parsePlan set NOCACHE for all groups in the parsed
		// definition, so materialized views nested inside this one are bypassed as well.
		Command parsedSelect = parsePlan(planReader, plan, useVirtualPlan);
        command.addSubCommand(parsedSelect);
        ((Query)command).getViewCommands().put(groupElement, parsedSelect);
		// Mapped symbols, when the plan has them, are applied to the parsed command's projection
		// by ProjectionResolver.
		List mappedElementSymbols = plan.getMappedSymbols();
		if (mappedElementSymbols != null) {
			ProjectionResolver.mapSymbols(parsedSelect, mappedElementSymbols, metadata);				
		}
	}
	
	/**
	 * Each of the three report methods records a level 1 ValidationFailure only when annotations
	 * are enabled; none of them stops resolution.
	 */
	private void reportMaterializationNotUsed(GroupSymbol groupElement, AnalysisRecord analysis, String usingTable) {
		if(analysis.isAnnotationEnabled()){
			Object[] params = new Object[] { groupElement, usingTable };
			analysis.addFailure(new ValidationFailure("Materialized View", QueryPlugin.Util.getString("SimpleQueryResolver.materialized_table_not_used", params), //$NON-NLS-1$ //$NON-NLS-2$ 
										null, 1));
		}
	}

	/**
	 * Names are compared by the metadata ID they resolve to, not by their text, so any name that
	 * resolves to this group's ID matches. A null list returns false.
	 */
	private boolean containsGroup(Object groupID, List groups, QueryMetadataInterface metadata) throws QueryMetadataException, BrabeLiaComponentException {
		//determine if the materialized group has been specified
		if(groups != null){
			for(int i = 0; i < groups.size(); i++){
				String alias = (String)groups.get(i);
				Object aliasID = metadata.getGroupID(alias);
				if(groupID.equals(aliasID)){
					return true;
				}
			}
		}
		return false;
	}
	
	private void reportRedirectedToMaterialization(GroupSymbol groupElement, AnalysisRecord analysis, String matTableName) {
		//this case shows that the command ran on a materialized virtual group and used the materialized table in it's plan
		if(analysis.isAnnotationEnabled()){
			Object[] params = new Object[] {groupElement, matTableName};
			analysis.addFailure(new ValidationFailure("Materialized View", QueryPlugin.Util.getString("SimpleQueryResolver.Query_was_redirected_to_Mat_table", params),//$NON-NLS-1$ //$NON-NLS-2$
										null, 1));
		}
	}

	private void reportLoadingMaterialization(GroupSymbol groupElement, AnalysisRecord analysis) {
		if(analysis.isAnnotationEnabled()){
			Object[] params = new Object[] { groupElement };
			analysis.addFailure(new ValidationFailure("Materialized View", //$NON-NLS-1$
		                QueryPlugin.Util.getString("SimpleQueryResolver.Loading_materialized_table", params),//$NON-NLS-1$
		                null, 
		                1));
		}
	}

	/**
	 * Parses the plan text and, recursively, every child plan with the same NOCACHE flag. Child
	 * commands are keyed by upper-cased name and then spliced in by ChildPlanReplacer. Example: a
	 * plan "SELECT * FROM c1" with a child plan named "C1" ends up with its FROM clause holding a
	 * subquery named c1 that wraps the child's parsed command. A parse failure is rethrown naming
	 * the plan.
	 */
	private Command parsePlan(QueryParser planReader, VirtualPlan plan, boolean useVirtualPlan) throws QueryResolverException {
		Command command;
		try {
			command = planReader.parseCommand(plan.getSql());
		} catch (QueryParserException e) {
			throw new QueryResolverException(e, "ERR.015.008.0011", QueryPlugin.Util.getString("ERR.015.008.0011", plan.getName())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (useVirtualPlan) {
			//enable the option on the parsed command and clear its group list
			Option option = command.getOption();
			if (option == null) {
				option = new Option();
				command.setOption(option);
			}
			option.setNoCache(true);
			// Clearing the list, rather than leaving the view's own group names, makes NOCACHE
			// apply to every group when this parsed command is expanded in turn.
			if (option.getNoCacheGroups() != null) {
				option.getNoCacheGroups().clear();
			}
		}
		if (plan.getChildren().size() > 0) {
			Map childCommands = new HashMap();
			for (Iterator i = plan.getChildren().iterator(); i.hasNext();) {
				VirtualPlan childPlan = (VirtualPlan) i.next();
				String childName = childPlan.getName();
				Command childCommand = parsePlan(planReader, childPlan, useVirtualPlan);
				// Upper-casing makes the later match case-insensitive; two children with the same
				// name differing only in case leave just the last one in the map.
				childCommands.put(childName.toUpperCase(), childCommand);
			}
			PreOrderNavigator.doVisit(command, new ChildPlanReplacer(childCommands));
		}
		return command;
	}

	/**
	 * Replaces group references in from clauses with the parsed commands of the child plans of the same name.
	 */
	private static class ChildPlanReplacer extends LanguageVisitor {
		/**
		 * Upper-cased child plan name to parsed child command.
		 */
		private Map childCommands;

		public ChildPlanReplacer(Map childCommands) {
			this.childCommands = childCommands;
		}

		/**
		 * The clause list is rebuilt and set back whole; clauses with no matching child are kept
		 * as they are, in the same order.
		 */
		public void visit(FromClause from) {
			List clauses = new ArrayList(from.getClauses().size());
			for (Iterator i = from.getClauses().iterator(); i.hasNext();) {
				clauses.add(replaceClause((SelectItem) i.next()));
			}
			from.setClauses(clauses);
		}

		/**
		 * Both join sides are checked because grouped references nested inside a join are not in
		 * the FROM clause's own list.
		 */
		public void visit(JoinPredicate join) {
			join.setLeftClause(replaceClause(join.getLeftClause()));
			join.setRightClause(replaceClause(join.getRightClause()));
		}

		private SelectItem replaceClause(SelectItem clause) {
			if (clause instanceof GroupReference) {
				GroupSymbol group = ((GroupReference) clause).getGroup();
				// Matching uses the group's name as written in the parent plan, upper-cased to
				// agree with the map keys.
				Command command = (Command) childCommands.get(group.getName().toUpperCase());
				if (command != null) {
					return new SubqueryFromClause(group.getName(), command);
				}
			}
			return clause;
		}
	}

	/**
	 * A query has no command-level metadata of its own to register; its groups are handled in
	 * findChildCommandMetadata.
	 */
	public void findCommandMetadata(Command command, TempMetadataStore request, boolean createTempGroups, QueryMetadataInterface metadata) throws QueryMetadataException, QueryResolverException, BrabeLiaComponentException {
		// This is a simple resolver - nothing to do
	}


    /**
     * The command must be a Query, as the cast requires.
     */
    public void findChildCommandMetadata(Command command, TempMetadataStore request, boolean createTempGroups, QueryMetadataInterface metadata) throws QueryMetadataException, QueryResolverException, BrabeLiaComponentException {
		addSubqueryGroups((Query)command, request, metadata);
	}

    /**
     * Subquery groups are resolved and registered as temporary groups first, so the later loop
     * finds them with metadata IDs and adds their elements to the request too. The set drops a
     * group that appears twice in FROM.
     */
    void addSubqueryGroups(Query query, TempMetadataStore request, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
    	FromClause from = query.getFrom();
		if (from != null){
			Collection groups = GroupCollector.getSubqueryGroups(from);
			for (Iterator i = groups.iterator(); i.hasNext();) {
				SubqueryFromClause group = (SubqueryFromClause) i.next();
				// This cast requires the metadata passed in to be a TempMetadataAdapter. Any other
				// QueryMetadataInterface fails with ClassCastException.
				resolveSubqueryGroup((TempMetadataAdapter)metadata,group);
			}
		    Set<GroupSymbol> fromGroups = new HashSet<GroupSymbol>(query.getFrom().getGroups());
		    for (GroupSymbol group : fromGroups) {
				if(group.getMetadataID() != null){
					// Only groups with a bound metadata ID are added; an unresolved group is
					// skipped rather than failing here.
					List ref = ElementResolver.getGroupElements(group, metadata);
					request.addGroup(group.getName(), group.getCanonicalName(), group.getDefinition(), ref, true);
				}
			}
	    }
	}

    /**
     * The subquery is resolved first so its projected symbols can serve as the columns of a
     * temporary group named after the subquery. Only after that group exists can the group symbol
     * be resolved against it and receive a metadata ID; the reverse order would find no group.
     */
    void resolveSubqueryGroup(TempMetadataAdapter metadataWrapper, SubqueryFromClause symbol) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
    	
		List projectedSymbols = resolveProjectedSymbols(symbol.getCommand(), metadataWrapper);			
		
		metadataWrapper.getMetadataStore().addTempGroup(symbol.getGroupSymbol().getName(), projectedSymbols);
		
		//now resolve the group symbol
		MetadataResolverUtil.resolveMetadata(symbol.getGroupSymbol(), metadataWrapper);
    }
    
    /**
     * Resolves a command just far enough to know its projected symbols. A set query resolves every
     * branch and then reconciles the branch symbols. A Query already resolved is returned as it
     * is. Any other Query is resolved depth first: nested FROM subqueries, then its groups,
     * select, wildcards, criteria and constraints. Other command kinds return their symbols
     * untouched.
     */
    List resolveProjectedSymbols(Command command, TempMetadataAdapter metadataWrapper) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
		if (command instanceof SetQuery) {
			List branches = new ArrayList();
    		for (Iterator i = ((SetQuery)command).getQueries().iterator(); i.hasNext();) {
    			Command branch = (Command)i.next();
    			resolveProjectedSymbols(branch, metadataWrapper);
    			branches.add(branch);
    		}
    		SetQueryResolver.resolveBranchSymbols(branches);
    		return command.getProjectedSymbols();
		} else if (command instanceof Query) {
			Query query = (Query)command;
			if (query.isResolved()) {
				return command.getProjectedSymbols();
			}
			// With no FROM clause the select is resolved against this empty set.
			Set<GroupSymbol> externalGroups = Collections.EMPTY_SET;
	        // Get list of group symbols and resolve them
	        FromClause from = query.getFrom();
	        if (from != null){
	        	Collection groups = GroupCollector.getSubqueryGroups(from);
		        for (Iterator i = groups.iterator(); i.hasNext();) {
		            SubqueryFromClause group = (SubqueryFromClause) i.next();
		            resolveSubqueryGroup(metadataWrapper,group);
		        }
		        
		        externalGroups = new HashSet<GroupSymbol>(query.getFrom().getGroups());
		        for (Iterator i = externalGroups.iterator(); i.hasNext();) {
		        	GroupSymbol symbol = (GroupSymbol)i.next();
		        	// Subquery groups already received IDs in the loop above, so only the
		        	// remaining groups are looked up here.
		        	if (symbol.getMetadataID() == null) {
		        		MetadataResolverUtil.resolveMetadata(symbol, metadataWrapper);
		        	}
		        }
	        }
	        
	        
	        Select select = query.getSelect();
	        FromResolver.resolveSelect(select, externalGroups, metadataWrapper);
	        // Wildcards can only be expanded after the groups they name have metadata IDs; an INTO
	        // query keeps null types as they are.
	        expandSelectSymbols(select, from, externalGroups, metadataWrapper, query.getInto() != null);
	        CriteriaResolver.resolveCriteria(select, metadataWrapper);
	        ConstraintResolver.resolveConstraints(select, metadataWrapper);
	        // For an INTO query, null-typed select symbols are left untyped, as in resolveCommand.
	        if(query.getInto() == null){
	        	convertNullTypes(select.getSymbols());
	        }
			return select.getProjectedSymbols();
		}
		return command.getProjectedSymbols();
    }
    
    /**
     * The steps run in a fixed order: bind metadata, resolve elements, resolve criteria and
     * constraints, convert null types, then sort, duplicate check and wildcard expansion, then
     * ORDER BY and LIMIT, temporary INTO groups and, last, parameter references.
     */
    public void resolveCommand(Command command, boolean createTempGroups, QueryMetadataInterface metadata) throws QueryMetadataException, QueryResolverException, BrabeLiaComponentException {
    	
        Query query = (Query) command;
        // Groups and elements need metadata IDs before any element can be matched to a group
        // below.
        MetadataResolverUtil.resolveMetadata(query, metadata);
		
		Set<GroupSymbol> externalGroups = null;
        // Resolve elements against the groups of the FROM clause
        if (query.getFrom() != null) {
            externalGroups = new HashSet<GroupSymbol>(query.getFrom().getGroups());
            // Elements may bind to the FROM groups or to the groups returned by getExternalGroups
            // on the query.
            ElementResolver.resolveElements(query, externalGroups, query.getExternalGroups(), metadata);
        } else {
            // Without a FROM clause the select list is resolved on its own.
            FromResolver.resolveSelectWithoutFrom(query.getSelect(), metadata);
        }

        // Resolve criteria and constraint
        CriteriaResolver.resolveCriteria(query, metadata);
        ConstraintResolver.resolveConstraints(query, metadata);

        //If not insert, give null typed select symbols the string type.
        if(query.getInto() == null){
            convertNullTypes(query.getSelect().getSymbols());                    
        }
        
        List from = null;
        
        if (query.getFrom() != null) {
            from = query.getFrom().getGroups();
        	// Sorting, the duplicate check and wildcard expansion all need a FROM clause, so a
        	// query without one skips all three.
        	SortResolver.resolveSort(query);
            // Runs before wildcard expansion, so a FROM that repeats a group fails here with
            // ERR.015.008.0046. For example, FROM a, a fails at the second a.
            checkDuplicateGroups(query.getFrom(), metadata);
            // Expansion comes before ORDER BY so that the projected symbols passed there include
            // the columns a wildcard stands for.
            expandSelectSymbols(query.getSelect(), query.getFrom(), externalGroups, metadata, query.getInto() != null);
        }
        
		if (query.getOrderBy() != null){
			// from is null when the query has no FROM clause.
			ElementResolver.resolveOrderBy(query.getOrderBy(), from, query.getProjectedSymbols(), metadata);	
		}
		if (query.getLimit() != null){
			ElementResolver.resolveRowLimit(query.getLimit());
		}
		// a SELECT INTO a temporary group makes the group, of the projected symbols
		if (createTempGroups && query.getInto() != null && query.getInto().getGroup().isTempGroupSymbol()) {
			((TempMetadataAdapter)metadata).getMetadataStore().addTempGroup(query.getInto().getGroup().getName(), query.getProjectedSymbols());
		}
		// Runs last, once criteria and select expressions are resolved, since option expressions
		// are matched against them as map keys.
		replaceParameterReferences(query);
    }

    /**
     * Works in place and looks through aliases. A null-typed ExpressionSymbol gets a string-typed
     * null Constant as its expression, and a null-typed ElementSymbol is retyped to string. All
     * other symbols are left as they are.
     */
    private static void convertNullTypes(List select){   	
    	for(Iterator i = select.iterator(); i.hasNext();){
    		Symbol symbol = (Symbol)i.next();
            if(symbol instanceof AliasSymbol) {
                symbol = ((AliasSymbol) symbol).getSymbol();
			}   
            
            if (symbol instanceof ExpressionSymbol) {
                ExpressionSymbol exprSymbol = (ExpressionSymbol)symbol;
                Class type = exprSymbol.getType(); 
                if(type != null &&  type.equals(DataTypeManager.DefaultDataClasses.NULL)){
                    Expression expr = exprSymbol.getExpression();
                    // Only a Constant expression is replaced, so SELECT null projects a
                    // string-typed null, while a null-typed expression that is not a constant
                    // keeps its NULL type.
                    if(expr != null && expr instanceof Constant){
                        // replace the null constant with a null constant of type String
                        exprSymbol.setExpression(new Constant(null, DataTypeManager.DefaultDataClasses.STRING));
                    }
                }
            } else if(symbol instanceof ElementSymbol) {
                ElementSymbol element = (ElementSymbol) symbol;
                Class elementType = element.getType(); 
                if(elementType != null &&  elementType.equals(DataTypeManager.DefaultDataClasses.NULL)){
                    element.setType(DataTypeManager.DefaultDataClasses.STRING);
                }
            }
    	}                       
    }

	/**
	 * Duplicates are detected by GroupSymbol equality. The first repeat throws and is recorded
	 * as an unresolved symbol, while an empty FROM passes.
	 */
	private static void checkDuplicateGroups(FromClause from, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
 		// Groups seen so far, compared by GroupSymbol equality.
 		Set<GroupSymbol> symbols = new HashSet<GroupSymbol>();
        for(Iterator i = from.getGroups().iterator(); i.hasNext();){
            GroupSymbol symbol = (GroupSymbol) i.next();
            if (symbols.contains(symbol)) {
				String err = QueryPlugin.Util.getString("ERR.015.008.0046", symbol.getName()); //$NON-NLS-1$
				QueryResolverException qre = new QueryResolverException("ERR.015.008.0046", err); //$NON-NLS-1$
		        qre.addUnresolvedSymbol(new UnresolvedSymbolDescription(symbol, err));
				throw qre;
            }
            symbols.add(symbol);
        }
	}

	/**
	 * A MultiValueSymbol expands to the elements of every FROM group in FROM order, while a
	 * WildcardSymbol expands only its own group. Elements whose ELEMENT_SELECTABLE support is
	 * false are dropped. processingMatview (an INTO query) leaves null types unconverted. A
	 * MultiValueSymbol requires a non-null FROM.
	 */
	public static void expandSelectSymbols(Select select, FromClause from, Set externalGroups, QueryMetadataInterface metadata, boolean processingMatview) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        //Resolve multi values
        List selectSymbols = select.getSymbols();
        for (Iterator j = selectSymbols.iterator(); j.hasNext();) {
            Symbol symbol = (Symbol) j.next();
            if(symbol instanceof AliasSymbol) {
                symbol = ((AliasSymbol) symbol).getSymbol();
			}   
            if (symbol instanceof MultiValueSymbol && !(symbol instanceof WildcardSymbol)){
                MultiValueSymbol mvSymbol = (MultiValueSymbol)symbol;
                // from must not be null here; resolveCommand only calls this under a non-null
                // FROM.
                List groups = from.getGroups();
                List newList = new ArrayList();
                for (Iterator i = groups.iterator(); i.hasNext();) {
                    GroupSymbol group = (GroupSymbol) i.next();
                    List ref = ElementResolver.getGroupElements(group, metadata);
                    //leave out elements that the metadata does not support
                    Iterator refIter = ref.iterator();
                    while (refIter.hasNext()) {
						ElementSymbol reference = (ElementSymbol)refIter.next();
						// The metadata decides selectability for each element, and an element it
						// marks not selectable is removed from this group's list before the list
						// is merged.
						if (!metadata.elementSupports(reference.getElementID(), QueryMetadataInterface.ELEMENT_SELECTABLE)) {
							refIter.remove();
						}
					}
                    newList.addAll(ref);
                }
                if(!processingMatview){
                    convertNullTypes(newList);
                }
                mvSymbol.setElementSymbols(newList);
            } else if (symbol instanceof WildcardSymbol) { 
                WildcardSymbol wSymbol = (WildcardSymbol)symbol;
                // The wildcard's own group is found among the FROM groups by name; an unknown name
                // throws before any element is read.
                GroupSymbol group = findWildcardGroup(wSymbol, externalGroups, metadata);
             // Get all elements for the group
                Iterator elementIter = metadata.getElementIDsInGroupID(group.getMetadataID()).iterator();
                List ref = new ArrayList();
                while(elementIter.hasNext()) {
                    Object elementID = elementIter.next();
                    String elementName = metadata.getShortElementName(metadata.getFullName(elementID));
                    // The element name is built from the group's name as used in the query, not
                    // from the element's own full name, and the group symbol is set on each
                    // element.
                    String elementFullName = metadata.getFullElementName(group.getName(), elementName);
                    ElementSymbol elmt = new ElementSymbol(elementFullName);
                    elmt.setGroupSymbol(group);                
                    elmt.setElementID(elementID);
    			    // The type comes from the metadata's element type, mapped to its Java class
    			    // through DataTypeManager.
    			    elmt.setType(DataTypeManager.getDataTypeClass(metadata.getElementType(elmt.getElementID())));
        			if (metadata.elementSupports(elmt.getElementID(), QueryMetadataInterface.ELEMENT_SELECTABLE)) {
                        ref.add(elmt);
					}
                }
                // Null conversion is skipped for an INTO query, so loaded columns keep their
                // metadata types.
                if(!processingMatview){
                    convertNullTypes(ref);
                }
                wSymbol.setElementSymbols(ref);
            }         
        }
	}

	private static GroupSymbol findWildcardGroup(WildcardSymbol wSymbol, Set externalGroups, QueryMetadataInterface metadata) throws QueryResolverException {
        String groupName = wSymbol.getName();
        // Example: a wildcard named "g.*" gives the group name "g".
        groupName = groupName.substring(0, groupName.lastIndexOf(WILDCARD_SUFFIX));
        GroupSymbol group = ElementResolver.findGroup(externalGroups, groupName);
        // The unresolved symbol recorded on the exception is the wildcard itself, so the caller
        // can point to it.
        if (group == null) {
        	String err = QueryPlugin.Util.getString("ERR.015.008.0047", wSymbol); //$NON-NLS-1$
        	QueryResolverException qre = new QueryResolverException("ERR.015.008.0047", err); //$NON-NLS-1$
	        qre.addUnresolvedSymbol(new UnresolvedSymbolDescription(wSymbol, err));
			throw qre;
        }
		return group;
	}

    /**
     * Collects the ExpressionSymbol query options, keyed by their expressions, and other options are
     * ignored. With none found nothing changes. The criteria and select functions are visited by
     * the replacer. A select ExpressionSymbol whose expression is a key takes that option's name, and
     * any other has its expression visited.
     */
    private void replaceParameterReferences(Query query) {
    	QueryOptions queryOptions = query.getQueryOptions();
    	if (queryOptions == null) {
			return;
		}
    	Map parameterValues = null;
    	for (Object parameter : queryOptions.getParameters()) {
			if (parameter instanceof ExpressionSymbol) {
				if (parameterValues == null) {
					parameterValues = new HashMap();
				}	
				ExpressionSymbol exprSymbol = (ExpressionSymbol)parameter;
				// A clone is stored, so the name later copied into a select symbol is read from
				// this copy of the option.
				parameterValues.put(exprSymbol.getExpression(), exprSymbol.clone());
			}
		}
    	if (parameterValues == null) {
			return;
		}
    	ReferenceMap referenceMap = new ReferenceMap(parameterValues);
    	ReferenceReplacer replacer = new ReferenceReplacer(referenceMap);
        if (query.getCriteria() != null) {
            PreOrderNavigator.doVisit(query.getCriteria(), replacer);
        }
    	for (Object object : query.getSelect().getSymbols()) {
			Symbol symbol = (Symbol)object;
			if(symbol instanceof AliasSymbol) {
                symbol = ((AliasSymbol) symbol).getSymbol();
			}
			// A select symbol that is a Function is visited as a whole, before the
			// ExpressionSymbol case is tried.
			if ((Object)symbol instanceof Function) {
				PreOrderNavigator.doVisit(symbol, replacer);
			} else if (symbol instanceof ExpressionSymbol) {
				ExpressionSymbol exprSymbol = (ExpressionSymbol)symbol;
				ExpressionSymbol value = (ExpressionSymbol)parameterValues.get(exprSymbol.getExpression());
				if (value != null) {
					// The select symbol keeps its own expression and takes only the option's name.
					exprSymbol.setName(value.getName());
				} else {
					// When the whole expression is not a key, any parameter references inside it
					// are replaced by the visitor.
					PreOrderNavigator.doVisit(exprSymbol.getExpression(), replacer);
				}
			}
		}
	}
    
	/**
	 * Only a query command is handled, and otherwise null is returned. Null is also returned when
	 * no values are found, never an empty map.
	 */
	public Map getVariableValues(Command command, final QueryMetadataInterface metadata) throws QueryResolverException, BrabeLiaComponentException {
		Map procedureElements = null;
		if (command.getType() == Command.TYPE_QUERY) {
			final Query query = (Query)command;
			final Map values = new HashMap();
			PreOrderNavigator.doVisit(command, new LanguageVisitor() {
				public void visit(CompareCriteria item) {
					// Only equality comparisons of procedure input elements are recorded, keyed by
					// canonical name.
					if (item.getOperator() == CompareCriteria.EQ) {
						Expression symbol = item.getLeftExpression();
						Expression value = item.getRightExpression();
						try {
							if(symbol instanceof ElementSymbol && metadata.isProcedureInputElement(((ElementSymbol)symbol).getElementID())){
								values.put(((ElementSymbol)symbol).getCanonicalName(), value);
							}
						} catch (QueryMetadataException e) {
							throw new BrabeLiaRuntimeException(e);
						} catch (BrabeLiaComponentException e) {
							throw new BrabeLiaRuntimeException(e);
						}
					}
				}
				public void visit(IsNullCriteria criteria) {
					// IS NULL is recorded for any element, not only procedure inputs, keyed by the
					// upper-cased name instead of the canonical name, with an untyped null
					// constant.
					if (criteria.getExpression() instanceof ElementSymbol) {
						ElementSymbol symbol = (ElementSymbol)criteria.getExpression();
						values.put(symbol.getName().toUpperCase(), new Constant(null));
					} 
				}				
			});
						
			try {
				QueryMetadataInterface resolverMetadata = metadata;
				// A query carrying temporary metadata is checked against a wrapper that also sees
				// those temporary groups.
				if (query.getTemporaryMetadata() != null) {
					resolverMetadata = new TempMetadataAdapter(metadata, new TempMetadataStore(query.getTemporaryMetadata()));
				}
				Map undefinedElements = ElementResolver.getUndefinedElements(query, resolverMetadata);
				for (Iterator i = undefinedElements.entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry)i.next();
					ElementSymbol key = (ElementSymbol)entry.getKey();
					// Values taken from the criteria win over values for undefined elements with
					// the same canonical name.
					if (!values.containsKey(key.getCanonicalName())) {
						values.put(key.getCanonicalName(), entry.getValue());
					}	
				}
			} catch (QueryMetadataException e) {
				// A metadata failure while finding undefined elements surfaces as a component
				// exception.
				throw new BrabeLiaComponentException(e);
			}
			// An empty result leaves procedureElements null, as the method comment says.
			if (!values.isEmpty()) {
				procedureElements = values;				
			}
		}
		return procedureElements;
	}  
}

package com.brabelia.query.relate;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryPlannerException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.execution.ExecutionPlugin;
import com.brabelia.query.mapping.definition.GroupDefinition;
import com.brabelia.query.mapping.tree.NodeConstants;
import com.brabelia.query.mapping.tree.QueryNode;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.metadata.TempMetadataAdapter;
import com.brabelia.query.metadata.TempMetadataStore;
import com.brabelia.query.resolver.util.ElementResolver;
import com.brabelia.query.resolver.util.GroupElementResolver;
import com.brabelia.query.resolver.util.GroupResolver;
import com.brabelia.query.resolver.util.PseudonymResolver;
import com.brabelia.query.sql.lang.SubqueryFromClause;
import com.brabelia.query.sql.util.CriteriaSeparator;
import com.brabelia.query.sql.lang.FromClause;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.HintNode;
import com.brabelia.query.sql.lang.OrderBy;
import com.brabelia.query.sql.lang.QueryCommand;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.SubquerySetCriteria;
import com.brabelia.query.sql.lang.Select;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.AggregateSymbol;
import com.brabelia.query.sql.symbol.AliasSymbol;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.WildcardSymbol;
import com.brabelia.query.sql.symbol.SingleElementSymbol;
import com.brabelia.query.sql.symbol.Reference;
import com.brabelia.query.sql.symbol.Symbol;
import com.brabelia.query.sql.util.ElementCollector;
import com.brabelia.query.sql.util.GroupCollector;
import com.brabelia.query.sql.util.ReferenceCollector;
import com.brabelia.query.sql.util.ReferenceMapper;
import com.brabelia.query.sql.util.SubqueryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plans a relate call in a select. It resolves the source, target and mapping groups, builds
 * STGEN_ views for source and target, and replaces each entity's command with a distinct select
 * over those views. The relate is recursive when source and target share a group name.
 */
public class RelatePlanner {

    /**
     * GROUP_PREFIX names generated views and the aliases of mapping columns. GROUP_SUFFIX forms
     * recursive group names ("_R") and, with a counter, unique aliases ("_R1", "_R2").
     */
    private static final String GROUP_PREFIX = "STGEN_"; //$NON-NLS-1$
    private static final String GROUP_SUFFIX = "_R"; //$NON-NLS-1$

    public static void planRelate(Query qtn, PlanningContext context)
    throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        //Find relate function in the select, return if none
    	Select select = qtn.getSelect();
        // Only the first relate call in the select list is planned.
        Function relate = findRelateClause(select);
        if (relate == null){
            return;
        }
        
        //Get context information for planning
        PlanNode info = createRelateContext(relate, context);

        //Register relate information with the context
        context.addRelateInfo(info);
        
        //Resolve source groups
        resolveSourceGroups(info, context);
        
        //If source and target are the same group, set up a recursive group
        if (info.sourceEntity.groupName.equals(info.targetEntity.groupName)){
        	// From here on targetEntity.groupName is the recursive name (for example "M.EMP"
        	// becomes "M.EMP_R"). Every later step that reads the target group works on the
        	// recursive copy, not the source group.
        	setupRelateGroups(info, (ElementSymbol)relate.getArgs()[1], context);
        	// the mapping element is the recursive target (or below it): its class is the copy too
        	if (info.mappingEntity.groupName.equals(info.sourceEntity.groupName)) {
        		info.mappingEntity.groupName = info.targetEntity.groupName;
        	}
        }

        //add relate wildcards if necessary
        addRelateWildcards(select, relate);

        //Collect group names in each nested group
        collectGroupNames(info, context);
       
        //Construct element mapping (view element to source element)
        QueryMetadataInterface metadata = context.getMetadata();
        // Column maps are built after collectGroupNames, so they pair group elements with the
        // definition after renaming.
        info.sourceEntity.columnMap = mapColumns(info.sourceEntity.groupName, metadata, context);
        info.targetEntity.columnMap = mapColumns(info.targetEntity.groupName, metadata, context);
        info.mappingEntity.columnMap = mapColumns(info.mappingEntity.groupName, metadata, context);
        
        //Get top level element symbols for E
        Query mappingQuery = (Query) context.getCommand(info.mappingEntity.groupName);
        // The mapping symbols are collected before the views are built, because
        // buildRelateSourceRefs needs them.
        info.mappingEntity.symbols = getTopLevelElements(mappingQuery);

        //Assign wrapper criteria of the mapping to the source and target entities
        assignMappingWrappers(mappingQuery, info, context);
        
        //Create view for B
        info.sourceEntity.viewName = createRelateView(info.sourceEntity.groupName, true, info, context);
        
        //Create view for D
        info.targetEntity.viewName = createRelateView(info.targetEntity.groupName, false, info, context);
        
        //create select views over the generated views
        createSelectView(info.sourceEntity.groupName, info.sourceEntity.viewName, info.sourceEntity.viewRefs, info, context);
        // createSelectView replaces the command stored under each entity's group name. It must run
        // after both createRelateView calls, because those read the entity commands it overwrites.
        createSelectView(info.targetEntity.groupName, info.targetEntity.viewName, info.targetEntity.viewRefs, info, context);
        createSelectView(info.mappingEntity.groupName, info.targetEntity.viewName, info.targetEntity.symbols, info, context);      
        
        // addWrapperCriteria does nothing for a non-recursive relate.
        addWrapperCriteria(info, context);
    }

    private static Function findRelateClause(Select select){
        for (Symbol symbol : (List<Symbol>)select.getSymbols()) {
            if (symbol instanceof ExpressionSymbol) {
            	Expression expression = ((ExpressionSymbol)symbol).getExpression();
                if (expression instanceof Function){
                	Function func = (Function)expression;
                    // The function name is matched ignoring case. Only expression items wrapping a
                    // function are examined.
                    if (func.getName().equalsIgnoreCase("relate")){ //$NON-NLS-1$
                        return func;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Create object for collecting relate planning information
     * based on the relate function.
     * @param relate - relate call
     * @param context - planning context
     */
    private static PlanNode createRelateContext(Function relate, PlanningContext context)
    throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        //Get elements involved
        ElementSymbol source = (ElementSymbol)relate.getArg(0);
        ElementSymbol target = (ElementSymbol)relate.getArg(1);
        // Argument 0 supplies sourceGroup, argument 1 supplies targetGroup, and argument 2
        // supplies the mapping group.
        ElementSymbol mappingElement = (ElementSymbol)relate.getArg(2);
        
        String sourceGroup = resolveGroupName(source, context);
        String targetGroup = resolveGroupName(target, context);
        String mappingGroup = resolveGroupName(mappingElement, context);

        PlanNode info = new PlanNode(sourceGroup, targetGroup, mappingGroup);
        // The trailing "." keeps startsWith checks to whole segments. For example, "A.B." matches
        // "A.B.C" but not "A.BC".
        info.targetPrefix = QueryUtil.getElementName(target, context) + "."; //$NON-NLS-1$
        info.mappingPrefix = QueryUtil.getElementName(mappingElement, context) + "."; //$NON-NLS-1$
        return info;
    }
    
    private static String resolveGroupName(ElementSymbol symbol, PlanningContext context)
    throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {

        String sourceName = QueryUtil.getElementName(symbol, context);
        QueryNode groupLevelNode = QueryNode.findNode(context.root, QueryUtil.toPath(sourceName));
        String groupName = QueryUtil.findGroupName(groupLevelNode, sourceName, true);            
        if(groupName == null) {
            groupName = QueryUtil.findGroupName(groupLevelNode, sourceName, false);
        }    
        // Group names are upper-cased so later equals comparisons between entity names agree
        // regardless of input case.
        return groupName.toUpperCase();
    }

    private static void resolveSourceGroups(PlanNode info, PlanningContext context)
    throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        resolveGroup(info.sourceEntity.groupName, context);
        // When source and target are the same group, it is resolved only once. A second
        // resolveGroup would overwrite its command.
        if (!info.sourceEntity.groupName.equals(info.targetEntity.groupName)){
        	resolveGroup(info.targetEntity.groupName, context);
        }
        resolveGroup(info.mappingEntity.groupName, context);
    }

    /**
     * If there is a recursive relationship (source and target are the same group),
     * create the recursive group and rewrite the tree references to it.
     * 
     * @param info
     * @param targetElement
     * @param context
     */
    private static void setupRelateGroups(PlanNode info, ElementSymbol targetElement, PlanningContext context)
    throws QueryMetadataException, BrabeLiaComponentException, QueryPlannerException {
        //Mark as recursive
        info.recursive = true;
        // These collections exist only for a recursive relate. Readers elsewhere check
        // info.recursive first.
        info.replacedSymbols = new ArrayList<>();
        info.recursiveSymbols = new ArrayList<>();
        info.recursiveMap = new HashMap<>();
        info.recursiveGroups = new HashSet<>();
        
        //Get source group and setup a recursive group
        String sourceGroup = info.sourceEntity.groupName;
        // The recursive group is created before rewriting so recursiveMap is filled when
        // rewriteCriteriaNames looks elements up.
        info.targetEntity.groupName = createRecursiveGroup(sourceGroup, info, context);
        
        //Fix replaced element mappings
        String elementString = QueryUtil.getElementName(targetElement, context);
        QueryNode targetNode = QueryNode.findNode(context.root, QueryUtil.toPath(elementString));
        // The rewrite runs on a copy inserted directly after the original node. The original
        // subtree keeps referring to the source group. markRelateWrapper and rewriteRelateTarget
        // later find the copy as the next sibling.
        targetNode = wrapTree(targetNode);
        rewriteCriteriaNames(targetNode, info, context);
    }

    /**
     * Create a recursive group definition.  This
     * 1) Gets the command for the source group, creating and resolving it if not present
     * 2) Adds the new group name to temp metadata
     * 3) Renames conflicting groups in the definition to make them unique
     * 4) Builds column map from group elements to recursive elements so that 
     *  mapping references can be fixed up
     * 
     * @param groupName - name of group to be made recursive
     * @param info - object containing mapping information
     * @param context - context containing relate information
     * @return new recursive group name
     */
    private static String createRecursiveGroup(String groupName, PlanNode info, PlanningContext context)
    throws BrabeLiaComponentException, QueryMetadataException, QueryPlannerException {

		//Create recursive group name
		String recGroupName = groupName + GROUP_SUFFIX;

		//create internal select node for group name
		QueryCommand selectNode = context.getCommand(groupName);
		// Without a command in the context, one is built and resolved from the group definition.
		if (selectNode == null){
		    GroupDefinition original = QueryUtil.getGroupDefinition(groupName, context.metadata);
		    selectNode =  RelateQueries.createCommand(original, context);
		    RelateQueries.resolveCommand(selectNode, context);

		    //If original had a pseudonym specification, resolve pseudonym
		    List pseudonym = original.getPseudonyms();
		    if(pseudonym != null) {
		        Map elementMap = new HashMap();
		        try {
		            PseudonymResolver.resolvePseudonyms(selectNode, pseudonym, context.metadata, elementMap);
		        } catch(QueryResolverException e) {
		            throw new QueryPlannerException(e, e.getMessage()); 
		        }	        
		        // Point references at the recursive expressions where one is known
		        for(Iterator j = elementMap.entrySet().iterator(); j.hasNext();) {
		            Map.Entry entry = (Map.Entry) j.next();
		            Collection elements = (List)entry.getValue();
		            for(Iterator k = elements.iterator(); k.hasNext();) {
		            	Reference ref = (Reference)k.next();
		            	// recursiveMap may hold entries from earlier calls. References without an
		            	// entry keep their target.
		            	Expression newExpression = (Expression)info.recursiveMap.get(ref.getTarget());
		            	if(newExpression != null) {
		            		ref.setTarget(newExpression);
		            	}
		            }
		        }
		    }

		} else {
		    // The existing command is cloned so renaming inside the recursive group leaves the
		    // source group's command unchanged.
		    selectNode = (QueryCommand) selectNode.clone();
		    // The copy is limited by the criteria of the recursive element that it repeats.
		    ((Query) selectNode).setCriteria(RelateQueries.createCriteria(groupName, true, context));
		    RelateQueries.resolveCommand(selectNode, context);
		}
			
		// Copy node to temp metadata.
		TempMetadataStore tempMetadata = new TempMetadataStore(context.tempMetadata);
		tempMetadata.addTempGroup(recGroupName, selectNode.getProjectedSymbols());
		
		//Set command for the recursive group
		context.putCommand(recGroupName, selectNode);
		
		//Rename conflicting groups in the definition - append "_R1" etc to make unique
		renameConflictingGroups(recGroupName, new HashSet(((Query) selectNode).getFrom().getGroups()), context);
    	
		// Create column map from definition group to recursive group
		List sourceElements = getGroupElements(groupName, context.metadata);
        List recursiveElements = getGroupElements(recGroupName, new TempMetadataAdapter(context.metadata, tempMetadata));
                
		// Positional pairing: both lists come from getGroupElements, which appends the group
		// symbol last. The map therefore pairs each source element with its recursive element, and
		// also the source GroupSymbol with the recursive GroupSymbol, which rewriteGroupRef and
		// mapColumnName look up.
		for(int i = 0; i < sourceElements.size(); i++) {
			info.recursiveMap.put(sourceElements.get(i), recursiveElements.get(i));
		}
        
	   return recGroupName;	
    }

    /**
     * Insert a copy of the node right after it among its parent's children
     * and return the copy.
     * 
     * @param node
     */
    static QueryNode wrapTree(QueryNode node) {
        QueryNode newNode = (QueryNode)node.clone();
        
        QueryNode parentNode = node.getParent();

        // The node must have a parent. The children are re-added in order with the copy right
        // after the node. For example, [a, n, b] becomes [a, n, n', b].
        List siblings = parentNode.getChildren();
        List origSiblings = new ArrayList(siblings);
        siblings.clear();
        
        // Re-add original children, inserting the copy after the original node
        for (Iterator i = origSiblings.iterator(); i.hasNext();) {
        	QueryNode existingNode = (QueryNode)i.next();
            parentNode.addChild(existingNode);

            if (existingNode == node) {
                parentNode.addChild(newNode);
            }

        }
        
        return newNode;
    }

    private static List getGroupElements(String groupName, QueryMetadataInterface metadata)
    throws BrabeLiaComponentException, QueryMetadataException {
        
        GroupSymbol groupNode = new GroupSymbol(groupName);
        try {
            GroupResolver.resolveGroupSymbol(groupNode, metadata);
            
            List elements = GroupElementResolver.resolveGroupElements(groupNode, metadata);
            // The group symbol is appended last so positional maps built from this list also pair
            // the group itself.
            elements.add(groupNode);
            return elements;
    
        } catch (QueryResolverException e){
            throw new BrabeLiaComponentException(e);
        }
    }

    /**
     * Given a query node, rewrite the criteria and group references of the node
     * and its descendants to refer to the recursive group.
     *
     * @param node
     * @param info
     * @param context
     */
	private static void rewriteCriteriaNames(QueryNode node, PlanNode info, PlanningContext context)
    throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {

        Map columnMap = info.recursiveMap;

        //Alter criteria on left and right
        rewriteExpression(node, NodeConstants.Props.LEFT_CRITERIA, columnMap, context);
        rewriteExpression(node, NodeConstants.Props.RIGHT_CRITERIA, columnMap, context);
        
        //Alter group that is defining
		String oldGroup = rewriteGroupRef(node, NodeConstants.Props.DEFINING_GROUP, columnMap, info, context);
		// Groups made recursive are recorded so mergeMappings can route their criteria onto the
		// recursive group.
		if(oldGroup != null) {
			info.recursiveGroups.add(oldGroup);
		}
        //Alter group that is correlated
        rewriteGroupRef(node, NodeConstants.Props.CORRELATED_GROUP, columnMap, info, context);
        
        rewriteAliasRef(node, NodeConstants.Props.ALIAS, columnMap);
        
        for(Iterator i = node.getChildren().iterator(); i.hasNext();) {
            QueryNode next = (QueryNode) i.next();
            rewriteCriteriaNames(next, info, context);    
        }
    }   
    
 	/**
     * Given a criteria property and a column map, rewrite
     * the property to reflect changed criteria.
     * 
     * @param node the query node
     * @param prop the property to rewrite
     * @param columnMap Map of Expression to Expression
     * @param context the context
     * @throws QueryPlannerException if criteria parsing fails
     */
    private static void rewriteExpression(QueryNode node, Integer prop, Map columnMap, PlanningContext context) 
    throws QueryPlannerException {
        String expStr = (String) node.getProperty(prop);
    	
    	// A missing or empty criteria property is left as it is.
    	if (expStr == null || expStr.length() == 0) {
    		return;
    	}
        Criteria expression = RelateQueries.parseCriteria(expStr, context);
        
        ReferenceMapper.mapReferences(expression, columnMap);
        
        node.setProperty(prop, expression.toString());
        
    }

	/**
	 * Change group reference in property to new form
	 * 
	 * @param node
	 * @param prop
	 * @param columnMap
	 * @param info
	 * @param context
	 * @return the original group name if a new recursive group was created, otherwise null
	 */
	private static String rewriteGroupRef(QueryNode node, Integer prop, Map columnMap, PlanNode info, PlanningContext context)
    throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
		String groupName = (String)node.getProperty(prop);
		if(groupName == null || groupName.length() == 0) {
			return null;
		}
		String oldGroup = null;
		// The lookup depends on GroupSymbol equality by name, using the name stored in the
		// property.
		GroupSymbol recursiveGroup = (GroupSymbol)columnMap.get(new GroupSymbol(groupName));
		if(recursiveGroup != null) {
			node.setProperty(prop, recursiveGroup.getName());
		 } else {
		    //Not in map, so must be the group that we need to make recursive
		    groupName = groupName.toUpperCase();
		    // A defining group not yet in the map gets its own recursive group. That call also
		    // puts its elements and its GroupSymbol into recursiveMap, so later nodes naming the
		    // same group take the branch above.
		    String recGroupName = createRecursiveGroup(groupName, info, context);
		    node.setProperty(prop, recGroupName);
		    oldGroup = groupName;
		}
		return oldGroup;
		
	}


	private static void rewriteAliasRef(QueryNode node, Integer prop, Map columnMap) {
		final String alias = (String)node.getProperty(prop);
		if(alias == null || alias.length() == 0) {
			return;
		}
		ElementSymbol recursiveElement = (ElementSymbol)columnMap.get(new ElementSymbol(alias));
		// An alias with no entry in the map is left unchanged.
		if(recursiveElement != null) {
			node.setProperty(prop, recursiveElement.getName());
		 }
	}


	static void resolveGroup(String groupName, PlanningContext context)
	throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        // The command is always rebuilt from the group definition and replaces any earlier command
        // for the group.
        GroupDefinition original = QueryUtil.getGroupDefinition(groupName, context.metadata);
        Query query =  (Query)RelateQueries.createCommand(original, context);
        RelateQueries.resolveCommand(query, context);
        
        //If original had a pseudonym specification, resolve pseudonym
        List pseudonym = original.getPseudonyms();
        if(pseudonym != null) {
            try {
                PseudonymResolver.applyPseudonyms(query, pseudonym, context.metadata);
            } catch(QueryResolverException e) {
                throw new QueryPlannerException(e, e.getMessage()); 
            }
        }
        //reset command in context
		context.putCommand(groupName, query);

			
	}
    
    /**
     * If the select has no element, wildcard or relatesource/relatetarget items,
     * replace its items with wildcards for the relate groups.
     * @param select
     * @param relate
     */
    private static void addRelateWildcards(Select select, Function relate){
        boolean addRelateWildcards = true;
        for (Symbol symbol : (List<Symbol>)select.getSymbols()) {
            // Any plain element, group wildcard or relatesource/relatetarget item means the select
            // was written explicitly and is kept.
            if (symbol instanceof ElementSymbol || symbol instanceof WildcardSymbol ){
                addRelateWildcards = false;
                break;
            } 
            if (symbol instanceof ExpressionSymbol){
                if (findRelateSubclause(symbol) != null){
                    addRelateWildcards = false;
                    break;
                }
            }
        }
        // The whole select list, including the relate call, is replaced by wildcards. For example,
        // relate(A.x, B.y, C.z) yields A.x.*, B.y.*, C.z.*.
        if (addRelateWildcards){
            select.clearSymbols();
            select.addSymbol(wildcardFor((ElementSymbol)relate.getArg(0)));
            ElementSymbol targ =  (ElementSymbol)relate.getArg(1);
            select.addSymbol(wildcardFor(targ));
            
            //don't repeat if mappingElement is same as target
            ElementSymbol mappingElement = (ElementSymbol)relate.getArg(2);
            // The mapping wildcard is skipped when argument 2 equals argument 1, so the same group
            // is not projected twice.
            if (!mappingElement.equals(targ)){
                select.addSymbol(wildcardFor(mappingElement));
            }
        }
    }
    
    /**
     * Return the relatesource or relatetarget function of the given select item, if any.
     * @param symbol
     * @return the function, or null
     */
    static Function findRelateSubclause(Symbol symbol){
    	Function function = null;
        if (symbol instanceof ExpressionSymbol){
        	ExpressionSymbol expressionSymbol = (ExpressionSymbol)symbol;
            if (expressionSymbol.getExpression() instanceof Function){
                Function candidate = (Function)expressionSymbol.getExpression();
                if (candidate.getName().equalsIgnoreCase("relatesource")){ //$NON-NLS-1$
                    function = candidate;
                } else if (candidate.getName().equalsIgnoreCase("relatetarget")){ //$NON-NLS-1$
                    function = candidate;
                }
            } 
        }
        return function;
    }


    private static WildcardSymbol wildcardFor(ElementSymbol sym){
        return new WildcardSymbol(sym.getName() + ".*"); //$NON-NLS-1$
    }

    /**
     * Collect and potentially fix up any group name conflicts in the following definitions
     * - B definition
     * - D definition
     * - E view definition
     * @param info
     * @param context
     * @throws QueryPlannerException
     * @throws QueryMetadataException
     * @throws BrabeLiaComponentException
     */
    private static void collectGroupNames(PlanNode info, PlanningContext context)
    throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        // One set is shared across the three definitions, so the order source, target, mapping
        // decides which occurrence keeps its original name.
        final Set uniqueGroups = new HashSet();
        
        //B definition
        renameConflictingGroups(info.sourceEntity.groupName, uniqueGroups, context);
        
        //D definition
        renameConflictingGroups(info.targetEntity.groupName, uniqueGroups, context);
       
        //E view definition
        renameConflictingGroups(info.mappingEntity.groupName, uniqueGroups, context);
    }

	/**
	 * Find and fix conflicting group names in this groupName definition
	 * @param groupName
	 * @param uniqueGroups
	 * @param context
	 * @throws QueryPlannerException
	 * @throws QueryMetadataException
	 * @throws BrabeLiaComponentException
	 */
	static void renameConflictingGroups(String groupName, Set uniqueGroups, PlanningContext context)
	throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {

		Map duplicates = null;
		
		Query select = (Query) context.getCommand(groupName);

		for(GroupSymbol group : (List<GroupSymbol>)select.getFrom().getGroups()) {
			// A group already in uniqueGroups has been seen in this or an earlier definition, so
			// it is replaced by a renamed copy. The first occurrence keeps its name.
			final boolean alreadySeen = uniqueGroups.contains(group);
			if(alreadySeen) {
				GroupSymbol newGroup = uniqueFrom(group, uniqueGroups);
				if(duplicates == null) {
					duplicates = new HashMap();
				}
				duplicates.put(group, newGroup);
							
				//Add elements to map 
				List oldGroupElements;
				List newGroupElements;
				try {
					TempMetadataAdapter metadata = new TempMetadataAdapter(context.metadata, new TempMetadataStore(select.getTemporaryMetadata()));
					GroupResolver.resolveGroupSymbol(newGroup, metadata);
	
					oldGroupElements = GroupElementResolver.resolveGroupElements(group, metadata);
					newGroupElements = GroupElementResolver.resolveGroupElements(newGroup, metadata);
				} catch (QueryResolverException e) {
					throw new BrabeLiaComponentException(e);
				}
				
				// The renamed group has the same definition as the original, so both element lists
				// line up position by position.
				Iterator oldIter = oldGroupElements.iterator();
				Iterator newIter = newGroupElements.iterator();
				while(oldIter.hasNext()) {
					duplicates.put(oldIter.next(), newIter.next());
				}
				
				uniqueGroups.add(newGroup);
				
			} else {
				uniqueGroups.add(group);
			}
		}
		
		if(duplicates != null) {
			// Replace objects in select with the renamed ones
			ElementReplacementVisitor visitor = new ElementReplacementVisitor(duplicates);
			PreOrderNavigator.doVisit(select, visitor);

            //Fix up references			
			Collection oldReferences = ReferenceCollector.getReferences(select);
			//Re-resolve node to fix up references
			Query newSelect =  (Query)RelateQueries.parseCommand(select.toString(), groupName, context);
			
			// The re-parsed command has new reference objects. They are paired in order with the
			// references found before printing and parsing, and mapped back so the re-parsed
			// command refers to the original ones, whose types resolve it (a conversion of a reference too).
			if(oldReferences.size() > 0) {
                //Map the new references back to the old ones
                Map refMap = new HashMap(); 
                Collection newReferences = ReferenceCollector.getReferences(newSelect);                
                Iterator oldERIter = oldReferences.iterator();
                Iterator newERIter = newReferences.iterator();
                while ( oldERIter.hasNext() ) {
                	Object oldRef = oldERIter.next(); 
                	Object newRef = newERIter.next();                
                    refMap.put(newRef, oldRef);
                }
                ReferenceMapper.mapReferences(newSelect, refMap);
			}
			RelateQueries.resolveCommand(newSelect, context);
			context.putCommand(groupName, newSelect);
		}
	}
    
    /**
     * Build unique alias by
     * 1) alias name based on the short name. If the alias is fully
     * qualified, only use the extreme right side. 
     * 2) gen unique by using _R1, _R2 suffix as needed 
     * @param original
     * @param uniques
     * @return
     */
    static String uniqueAlias(GroupSymbol original, Set uniques){
        String shortName = original.getBaseName();
        // Only the last segment of a qualified name is used. For example, "MODEL.EMP" with EMP_R1
        // taken yields "EMP_R2".
        int li = shortName.lastIndexOf("."); //$NON-NLS-1$
        if (li >= 0){
            shortName = original.getBaseName().substring(li+1);
        }
        int i = 1;
        boolean done = false;
        String newName = null;
        // The counter starts at 1 and stops at the first name not in the set, which is finite.
        while (!done){
            newName = shortName + GROUP_SUFFIX + i;
            if (!uniques.contains(new GroupSymbol(newName))){
                done = true;
            }
            i++; 
        }
        return newName;
    }

    /**
     * Create unique group name by incrementing a counter
     * @param original
     * @param uniques
     * @return
     */
    private static GroupSymbol uniqueFrom(GroupSymbol original, Set uniques){
        String newName = uniqueAlias(original, uniques);
        GroupSymbol newGroup;
        // Without a definition, the symbol is built from the new name and the original base name.
        // Otherwise a clone keeps the definition and only the name changes.
        if (original.getDefinition() == null){
            newGroup = new GroupSymbol(newName, original.getBaseName());
        } else {
            newGroup = (GroupSymbol)original.clone();
            newGroup.setName(newName);
        }
        return newGroup;
    }

    /**
     * Find all top-level elements in the select; a symbol without elements is added itself
     * @param select select node to search
     */
    private static List getTopLevelElements(Query select) {
        List topLevelElements = new ArrayList();
        Iterator selectSymIter = select.getSelect().getSymbols().iterator();

        int prevSize = 0;        
        while(selectSymIter.hasNext()) {
            SingleElementSymbol symbol = (SingleElementSymbol) selectSymIter.next();
    
            // A select item that contributes no elements, such as a constant, is added itself so
            // every item is represented. For example, a, 1, b+c gives [a, 1, b, c].
            topLevelElements.addAll(ElementCollector.getElements(symbol, false));
            int currentSize = topLevelElements.size();
            if(currentSize == prevSize) {
                topLevelElements.add(symbol);
                prevSize = currentSize+1;
            } else {
                prevSize = currentSize;
            } 
        }
        return topLevelElements;
    }

    /**
     * Map the wrapper criteria of E to the source/target entity and assign each
     * wrapper to the source or target wrappers.
     * 
     * @param mappingQuery
     * @param info
     * @param context
     */
    private static void assignMappingWrappers(Query mappingQuery, PlanNode info, PlanningContext context)
    throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        //Get criteria - contains wrappers
        Criteria joinCriteria = mappingQuery.getCriteria();
        // A mapping group whose definition has no criteria cannot supply wrappers and is rejected.
        if(joinCriteria == null) {
            throw new QueryPlannerException(ExecutionPlugin.Util.getString("RelatePlanner.bad_mapping_rs_for_relate", new Object[] {info.mappingEntity.groupName, info.sourceEntity.groupName, info.targetEntity.groupName})); //$NON-NLS-1$
        }
        
        //create element map 
        Map elementMap = new HashMap();
        elementMap.putAll(info.sourceEntity.columnMap);
        elementMap.putAll(info.targetEntity.columnMap);
        
        Criteria newMappingCriteria = null;
        List wrappers = CriteriaSeparator.separate(joinCriteria);
        for (Iterator wrapperIter = wrappers.iterator(); wrapperIter.hasNext();) {
			Criteria wrapper = (Criteria) wrapperIter.next();
	        short wrapperType = WrapperKind.getWrapperType(wrapper);

            //Initialize reference collection for criteria of that type
            Collection references = ReferenceCollector.getReferences(wrapper);
            if (references.size() > 0){
                //Create mapping
                Map refMap = new HashMap();
                Set sourceGroups = new HashSet();
                for (Reference elementRef : (Collection<Reference>)references){
                    Expression elementSymbol = elementRef.getTarget();
                    if (info.recursive && wrapperType == 1){
                        Expression newSymbol = (Expression)info.recursiveMap.get(elementSymbol);
                        // This is a reference comparison. When the recursive map gives a different
                        // object, the pair is recorded in replacedSymbols and recursiveSymbols.
                        // Those two lists are filled together and read in parallel by
                        // addWrapperCriteria. An element without an entry keeps its symbol.
                        if (newSymbol != null && newSymbol != elementSymbol){
                        	info.replacedSymbols.add(elementSymbol);
                        	info.recursiveSymbols.add(newSymbol);
                            elementSymbol = newSymbol;
                        }
                    } 
                    GroupCollector.collectGroups(elementSymbol, sourceGroups);
                    refMap.put(elementRef, elementMap.get(elementSymbol));
                }
                //Map element references one by one
                ReferenceMapper.mapReferences(wrapper, refMap);

                //Determine criteria type and add to appropriate mapping entry 
                for (Iterator iter = sourceGroups.iterator(); iter.hasNext();) {
                	GroupSymbol sourceGroup = (GroupSymbol)iter.next();
                    if (sourceGroup.getName().equalsIgnoreCase(info.sourceEntity.groupName)){ //collect source wrappers
                        // Wrapper type 1 may not reference the source group, and type 0 may not
                        // reference the target group. Either case fails planning.
                        if (wrapperType == 1){
                            throw new QueryPlannerException(ExecutionPlugin.Util.getString("RelatePlanner.misapplied_wrapper", new Object[] {"source", "target", wrapper })); //$NON-NLS-1$ 
                        } else {                        
                            info.sourceEntity.wrappers.add(wrapper);
                            // A wrapper is assigned to at most one entity. With more than one
                            // matching group, the first group found in the HashSet decides.
                            break;
                        }
                    } else if (sourceGroup.getName().equalsIgnoreCase(info.targetEntity.groupName)){ //collect target wrappers
                        if (wrapperType == 0){
                            throw new QueryPlannerException(ExecutionPlugin.Util.getString("RelatePlanner.misapplied_wrapper", new Object[] {"target", "source", wrapper})); //$NON-NLS-1$ 
                        } else {
                            info.targetEntity.wrappers.add(wrapper);                        
                            break;
                        }
                    }
                }
            } else {
                //Criteria without references applies to source, target and mapping
                if (wrapper != null) {
                    info.sourceEntity.wrappers.add(wrapper);                            
                    info.targetEntity.wrappers.add(wrapper);                            
                    newMappingCriteria = Criteria.combineCriteria(newMappingCriteria, wrapper);
                }
            }
		}
        
        // Wrappers with references leave the mapping's criteria here. The criteria become null
        // when every wrapper had references.
        mappingQuery.setCriteria(newMappingCriteria);
        
    }

    /**
     * Create the view for the source or target entity, combining its criteria
     * with the wrapper criteria.
     * @param groupName entity group name
     * @param isSource true for the source entity
     * @param info relate information
     * @param context planning context
     * @return the new view name
     * @throws QueryPlannerException
     */
    static String createRelateView(String groupName, boolean isSource, PlanNode info, PlanningContext context)
    throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        Query select = (Query)context.getCommand(groupName);
                
        // For example, "MODEL.EMP" becomes "MODEL.STGEN_EMP". An unqualified name just gets the
        // prefix.
        String newGroupName = insertPrefix(groupName, GROUP_PREFIX);
        TempMetadataStore tempMetadataStore = new TempMetadataStore(context.tempMetadata);
        
        //add metadata for new group name
        tempMetadataStore.addTempView(newGroupName, select.getProjectedSymbols(), false);
  		TempMetadataAdapter metadata = new TempMetadataAdapter(context.metadata, tempMetadataStore);
        GroupSymbol newGroup = new GroupSymbol(newGroupName);
        try {
            GroupResolver.resolveGroupSymbol(newGroup, metadata);
        } catch (QueryResolverException e) {
            throw new QueryPlannerException(e, e.getMessage());
        }
        
        //combine criteria with wrappers
        Criteria joinCriteria = select.getCriteria();
        // The source view gets both source and target wrappers. The target view gets its own
        // wrappers plus source wrappers remapped onto source view columns.
        if (isSource){
            joinCriteria = combineCriteria(joinCriteria, info.sourceEntity.wrappers);
            joinCriteria = combineCriteria(joinCriteria, info.targetEntity.wrappers);
        } else {
            List targetWrappers = info.targetEntity.wrappers;
            joinCriteria = combineCriteria(joinCriteria, targetWrappers);
            
            //Add in source wrappers mapped to the head view
            Map replaceFast = new HashMap();
            mapHeadColumns(info, replaceFast, context);
            List sourceWrappers = info.sourceEntity.wrappers;
            for (Criteria wrapper : (List<Criteria>)sourceWrappers) {
                // Source wrappers are cloned before remapping so the list in sourceEntity stays in
                // terms of the original elements.
                Criteria updated = (Criteria)wrapper.clone();
                ReferenceMapper.mapReferences(updated, replaceFast);
                joinCriteria = Criteria.combineCriteria(joinCriteria, updated);
            } 
        }
        
        select.setCriteria(joinCriteria);

        
        //Add groups referenced by the criteria that are missing from the from clause
        Collection allGroups = GroupCollector.getGroups(joinCriteria);
        // Groups referenced by the combined criteria but missing from the from clause are added so
        // the criteria can resolve.
        allGroups.removeAll(select.getFrom().getGroups());
        select.getFrom().addGroups(allGroups);

        //Mark the physical groups of the target view
        if (!isSource) {
            markNonVirtualGroups(select, context.metadata);
        }
        
                
        select.getSelect().setDistinct(true);
        List refs = RelateQueries.getElements(newGroup, metadata);
        if (isSource){
            info.sourceEntity.viewRefs = refs;
        } else {
            info.targetEntity.viewRefs = refs;
            // The mapping symbols are added to the target view's select list, and the view's own
            // references are removed from the result.
            info.targetEntity.symbols = buildRelateSourceRefs(select, info.mappingEntity.symbols, info.mappingEntity.groupName, newGroupName, context);
            info.targetEntity.symbols.removeAll(info.targetEntity.viewRefs);
        }
    
        //Add command for the new view
		context.putCommand(newGroupName, select);

        //Record the new view among the external groups of the tree root
        List externalGroups = (List)context.root.getProperty(NodeConstants.Props.EXTERNAL_GROUPS);
        // A missing or empty external-groups list is replaced with a new list. A non-empty one is
        // appended to.
        if (externalGroups == null || externalGroups.size() == 0) {
        	externalGroups = new ArrayList();
        }
        externalGroups.add(newGroupName);
        context.root.setProperty(NodeConstants.Props.EXTERNAL_GROUPS, externalGroups);
        
        return newGroupName;
    }
    
    static void markNonVirtualGroups(Query select, QueryMetadataInterface metadata) {      
        // Collect all groups in the view
        HashSet viewGroups = new HashSet();
        collectNestedGroups(select, viewGroups);

        // Iterate over groups and add physical ones to the clause
        OrderBy orderClause = select.getOrderBy();
        if(orderClause == null) {
            orderClause = new OrderBy();
            select.setOrderBy(orderClause);
        } 

        Iterator iter = viewGroups.iterator();
        while (iter.hasNext()) {
            GroupSymbol groupSymbol = (GroupSymbol) iter.next();
            try {
                // Groups whose metadata lookup throws are skipped. Items follow HashSet order, so
                // their order is not fixed.
                if(! metadata.isVirtualGroup(groupSymbol.getMetadataID())) {
                    orderClause.addItem(groupSymbol.getName());
                }
            } catch(Exception e) {
                // There was a problem getting metaID/virtual info
            }
        }
    }

    private static void collectNestedGroups(QueryCommand query, Set groups) {
        GroupCollector.collectGroups(query, groups);
        
        // Visit all array table descendants
        Iterator subQueryFromCriteriaIter = SubqueryUtil.getArrayTables(query).iterator();
        while(subQueryFromCriteriaIter.hasNext()) {
            SubqueryFromClause tableFromClause = (SubqueryFromClause) subQueryFromCriteriaIter.next();
            collectNestedGroups((QueryCommand) tableFromClause.getCommand(), groups);
        }
        
        // Visit all subquery descendants
        if(query.getSubCommands() != null) {
            Iterator subqueryIter = query.getSubCommands().iterator();
            while(subqueryIter.hasNext()) {
                QueryCommand command = (QueryCommand) subqueryIter.next();
                // Temporary subcommands are not searched for groups.
                if(!command.isTemporary()) {
                    collectNestedGroups(command, groups);
                }
            }
        } 
    }
    
    private static String insertPrefix(String groupName, String prefix){
        
        String viewName;
        int li = groupName.lastIndexOf("."); //$NON-NLS-1$
        if (li >= 0){
            viewName = groupName.substring(0, li + 1) + prefix + groupName.substring(li + 1);
        } else {
            viewName = prefix + groupName;
        }
        return viewName;
    }

    /**
     * Get source references for target from view query
     * @param topSelect
     * @param mappingRefs
     * @param mappingGroup
     * @param viewName
     * @param context
     * @return
     * @throws QueryPlannerException
     */
    static List buildRelateSourceRefs(Query topSelect, List mappingRefs, String mappingGroup, String viewName, PlanningContext context)
    throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        int targetRefs = topSelect.getSelect().getProjectedSymbols().size();
        List selectRefs = new ArrayList(topSelect.getSelect().getSymbols());
        Iterator symbolIter = mappingRefs.iterator();
        while(symbolIter.hasNext()) {
            Object symObj = symbolIter.next();
            if(symObj instanceof ElementSymbol){
            	ElementSymbol eleSymbol = (ElementSymbol)symObj;
                // Mapping elements are aliased with the prefix on their short name. For example,
                // E.ID becomes STGEN_ID.
                String alias = GROUP_PREFIX + eleSymbol.getShortName();
                AliasSymbol newElement = new AliasSymbol(alias, eleSymbol);
                selectRefs.add(newElement);
            } else {
                selectRefs.add(symObj);
            }
        }
        topSelect.getSelect().setSymbols(selectRefs);
        
        //sync up metadata
		context.tempMetadata.remove(viewName);
        new TempMetadataStore(context.tempMetadata).addTempView(viewName, topSelect.getProjectedSymbols(), false);        
  		QueryMetadataInterface theMetadata = context.getMetadata();
        GroupSymbol viewGroup = new GroupSymbol(viewName);
        try {
            GroupResolver.resolveGroupSymbol(viewGroup, theMetadata);
        } catch (QueryResolverException e) {
            throw new QueryPlannerException(e, e.getMessage());
        }
        List viewRefs = RelateQueries.getElements(viewGroup, theMetadata);

        GroupSymbol mappingGroupSymbol = new GroupSymbol(mappingGroup);
        try {
            GroupResolver.resolveGroupSymbol(mappingGroupSymbol, theMetadata);
        } catch (QueryResolverException e) {
            throw new QueryPlannerException(e, e.getMessage());
        }
        
        List mappingECols = RelateQueries.getElements(mappingGroupSymbol, theMetadata);
        List sourceFromElements = new ArrayList();
        for (int i = 0; i < mappingECols.size(); i++) {
            ElementSymbol targetElement = (ElementSymbol)mappingECols.get(i);
            // Mapping column i is paired with view column i + targetRefs. targetRefs is the select
            // count taken before the mapping symbols were added above.
            ElementSymbol viewElement = (ElementSymbol)viewRefs.get(i + targetRefs);
            AliasSymbol selectSymbol = new AliasSymbol(targetElement.getShortName(), viewElement);
            sourceFromElements.add(selectSymbol);
        }
        return sourceFromElements;
    }

    private static Criteria combineCriteria(Criteria joinCriteria, List extraCriteria) {
        Criteria combined = joinCriteria;
        // Each extra criterion is cloned so the entity's wrapper objects never become part of a
        // select's criteria.
        for (Criteria newCriteria : (List<Criteria>)extraCriteria) {
            combined = Criteria.combineCriteria(combined, (Criteria)newCriteria.clone());
        }
        return combined;
    }

    /**
     * Map the elements of the group to the elements or expressions of its definition.
     * Aggregate symbols are not mapped.
     * 
     * @param groupName
     * @param metadata
     * @return
     * @throws QueryPlannerException
     * @throws QueryMetadataException
     * @throws BrabeLiaComponentException
     */
    private static Map mapColumns(String groupName, QueryMetadataInterface metadata, PlanningContext context)
    throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        Map columnMap = new HashMap();
        List definitionSymbols = context.getCommand(groupName).getProjectedSymbols();
        List groupElements = null;
        GroupSymbol source = new GroupSymbol(groupName);
        try {
            GroupResolver.resolveGroupSymbol(source, metadata);
            groupElements = GroupElementResolver.resolveGroupElements(source, metadata);
        } catch (QueryResolverException e) {
            throw new QueryPlannerException(e, e.getMessage());
        }
		// Pairing is by position with the definition's projected symbols, and aliases are
		// unwrapped. For example, a AS x, b+1 AS y, COUNT(c) AS z maps x to a and y to b+1. z
		// stays unmapped, so lookups for it return null.
		for(int i = 0; i < groupElements.size(); i++) {
		    ElementSymbol groupElement = (ElementSymbol) groupElements.get(i);
            SingleElementSymbol definitionSymbol = (SingleElementSymbol) definitionSymbols.get(i);
            if(definitionSymbol instanceof AliasSymbol) {
                definitionSymbol = ((AliasSymbol) definitionSymbol).getSymbol();
            }
            if(definitionSymbol instanceof ElementSymbol) {
            	columnMap.put(groupElement, definitionSymbol);
            } else if(definitionSymbol instanceof ExpressionSymbol && !(definitionSymbol instanceof AggregateSymbol)) {
                columnMap.put(groupElement, ((ExpressionSymbol)definitionSymbol).getExpression());
            } 
        }
        return columnMap;
    }

    /**
     * Insert into columnMap the mapping from the element definitions of the source head view
     * to the corresponding head view columns.
     * 
     * @param info - plan information
     * @param columnMap map to put entries in
     * @param context
     * @throws QueryPlannerException
     * @throws QueryMetadataException
     * @throws BrabeLiaComponentException
     */
    private static void mapHeadColumns(PlanNode info, Map columnMap, PlanningContext context)
    throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
        QueryMetadataInterface metadata = context.getMetadata();
        // Requires the source view command to exist already.
        List definitionSymbols = context.getCommand(info.sourceEntity.viewName).getProjectedSymbols();
        List groupElements = null;      
        GroupSymbol headGroup = new GroupSymbol(info.sourceEntity.viewName);
        try {
            GroupResolver.resolveGroupSymbol(headGroup, metadata);
            groupElements = GroupElementResolver.resolveGroupElements(headGroup, metadata);
        } catch (QueryResolverException e) {
            throw new QueryPlannerException(e, e.getMessage());
        }
		for(int i = 0; i < groupElements.size(); i++) {
		    ElementSymbol groupElement = (ElementSymbol) groupElements.get(i);
            SingleElementSymbol definitionSymbol = (SingleElementSymbol) definitionSymbols.get(i);
            if(definitionSymbol instanceof AliasSymbol) {
                definitionSymbol = ((AliasSymbol) definitionSymbol).getSymbol();
            }
            // Only element definitions are mapped. For example, EMP.ID, defined for view column
            // ID, maps to M.STGEN_EMP.ID.
            if(definitionSymbol instanceof ElementSymbol) {
            	String headName = info.sourceEntity.viewName + "." + groupElement.getShortName();//$NON-NLS-1$
				ElementSymbol headElement = new ElementSymbol(headName);
				try {
					ElementResolver.resolveElement(headElement, metadata);
				} catch (QueryResolverException e) {
					throw new QueryPlannerException(e, e.getMessage());
				}
                columnMap.put(definitionSymbol, headElement);
            }
        }
    }

    /**
     * Create a select over the source group as the definition of the given group.
     * @throws QueryMetadataException
     * @throws BrabeLiaComponentException
     * @throws QueryPlannerException
     */
    private static void createSelectView(String definitionGroup, String sourceGroup, List selectSymbols, PlanNode info, PlanningContext context)
    throws QueryMetadataException, BrabeLiaComponentException, QueryPlannerException {
        
        Query selectNode = new Query();
        Select select = new Select();
        select.setDistinct(true);
        select.setSymbols(selectSymbols);
        selectNode.setSelect(select);

        FromClause fromClause = new FromClause();
        GroupSymbol groupSymbol = new GroupSymbol(sourceGroup);
        try {
            GroupResolver.resolveGroupSymbol(groupSymbol, context.getMetadata());
        } catch (QueryResolverException e) {
            throw new QueryPlannerException(e, e.getMessage());
        }
        fromClause.addGroup(groupSymbol);
        selectNode.setFrom(fromClause);

        // When an option map exists, a hint is always set, empty if it has no entry for this
        // group.
        if(context.optionMap != null) {
            HintNode hint = buildUpperCaseRefs(context.optionMap, definitionGroup);
            selectNode.setHint(hint);
        }

        // The select carries the context's temp metadata so the generated views it reads from can
        // resolve.
        selectNode.setTemporaryMetadata(context.tempMetadata);
        
        // This replaces the group's command with SELECT DISTINCT <symbols> FROM sourceGroup.
        context.putCommand(definitionGroup, selectNode);
    }

    /**
     * For each recursive relate whose target prefix is the given group, mark the node
     * that follows targetNode among its parent's children.
     * 
     * @param targetNode
     * @param groupName
     * @param context
     */
    public static void markRelateWrapper(QueryNode targetNode, String groupName, PlanningContext context) {
        if (context.relateInfos == null) {
            return;
        }
        for(Iterator i = context.relateInfos.iterator(); i.hasNext();) {
        	PlanNode theInfo = (PlanNode) i.next(); 
            // The group name gets a trailing "." to match the stored prefix, and the comparison
            // ignores case.
            if (theInfo.recursive  && theInfo.targetPrefix.equalsIgnoreCase(groupName + ".")) { //$NON-NLS-1$
                for (Iterator relateIter = targetNode.getParent().getChildren().iterator(); relateIter.hasNext();) {
					QueryNode sibling = (QueryNode) relateIter.next();
					if(sibling == targetNode) {
						// Precondition: targetNode has a following sibling. For a recursive relate,
						// wrapTree has put the copy there.
						QueryNode copy = (QueryNode) relateIter.next();
						QueryUtil.markNode(copy);
						QueryUtil.setNodeFlag(copy, NodeConstants.Props.WRAPPER_FLAG);
						break;
					}
				}
            }
        }
    }

    /**
     * Check a reference used in a relatesource/relatetarget call for validity
     * against the relate target and mapping prefixes.
     * @param refName
     * @param context
     * @param target
     * @param mapping
     * @return whether the relate is recursive
     * @throws QueryPlannerException
     */
    public static boolean validateRelateReference(String refName, PlanningContext context, boolean target, boolean mapping) 
    throws QueryPlannerException {

        if (context.relateInfos == null) {
            return false;
        }
        // Only the first relate info is checked. When the collection is non-null it is expected to
        // hold at least one entry.
        PlanNode theInfo = (PlanNode) context.relateInfos.iterator().next();
        boolean fineForTarget = theInfo.recursive;
        // No prefix checks run when target and mapping are both true or both false.
        if (target != mapping) {
	        String fullRefName = QueryUtil.getFullReferenceName(refName, context);
	        
	        if (!theInfo.recursive) {
	        	if ( (!fullRefName.startsWith(theInfo.targetPrefix)) && !fullRefName.startsWith(theInfo.mappingPrefix)) {
	        		throw new QueryPlannerException(ExecutionPlugin.Util.getString("RelatePlanner.misapplied_ToMappingEntity", refName)); //$NON-NLS-1$
	        	} 
	        	
	        	// With target true and mapping false, the reference must lie under the mapping
	        	// prefix. With mapping true and target false, it must lie under the target prefix.
	        	if (!mapping && fullRefName.startsWith(theInfo.targetPrefix)) {
	        		throw new QueryPlannerException(ExecutionPlugin.Util.getString("RelatePlanner.misapplied_relateTarget", refName)); //$NON-NLS-1$
	        	}
	        	
	        	if (!target && fullRefName.startsWith(theInfo.mappingPrefix)) {
	        		throw new QueryPlannerException(ExecutionPlugin.Util.getString("RelatePlanner.misapplied_relateSource", refName)); //$NON-NLS-1$
	        	}
	        }
	        
        }
        return fineForTarget;
    }

    /**
     * For references under the relate target of a recursive relate, mark the
     * matching node below the node that follows the relate target node.
     * @param refName
     * @param context
     */
    public static void rewriteRelateTarget(String refName, PlanningContext context) {
        if (context.relateInfos == null) {
            return;
        }
        for(Iterator i = context.relateInfos.iterator(); i.hasNext();) {
            PlanNode theInfo = (PlanNode) i.next();
            String fullRefName = QueryUtil.getFullReferenceName(refName, context);
            if (theInfo.recursive && fullRefName.startsWith(theInfo.targetPrefix)) {
                QueryNode relTargetNode = QueryNode.findNode(context.root, QueryUtil.toPath(theInfo.targetPrefix));
                QueryNode copyNode = null;
                for (Iterator relateIter = relTargetNode.getParent().getChildren().iterator(); relateIter.hasNext();) {
					QueryNode sibling = (QueryNode) relateIter.next();
					if(sibling == relTargetNode) {
						// Precondition: the relate target node has a following sibling, the copy
						// inserted by wrapTree.
						copyNode = (QueryNode) relateIter.next();
						break;
					}
				}
                                
                //Mark the first node found for the rest of the reference
                String altRef = fullRefName.substring(theInfo.targetPrefix.length());
                QueryNode selectNode = null;
                for (Iterator parentIter = copyNode.getChildren().iterator(); parentIter.hasNext();) {
                	QueryNode child = (QueryNode) parentIter.next();
                    selectNode = QueryNode.findNode(child, QueryUtil.toPath(altRef));
                    if (selectNode != null){
                        QueryUtil.markNode(selectNode);
                        break;
                    }
                }
            }
        }
    }


    public static void mergeMappings(Map mappings, PlanningContext context)
    throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
    	if (!context.hasRelateInfo()) {
    		return;
    	}
    	
    	for (Iterator i = context.relateInfos.iterator(); i.hasNext();) {
    		PlanNode theInfo = (PlanNode) i.next();		
		
			// Entries are removed from the map as they are consumed. Whatever is left after this
			// loop belongs to groups that are not a relate entity.
			MappingEntry sourceInfo = (MappingEntry)mappings.remove(theInfo.sourceEntity.groupName);
		    if(sourceInfo != null) {
		    	Criteria criteria = sourceInfo.getCombinedCriteria( new int[] {3, 4, 0, 1});
                
				theInfo.sourceEntity.criteria = combineFilter(criteria, sourceInfo.groups, theInfo.sourceEntity.groupName, theInfo.sourceEntity.criteria, context);
		    	
		    	//Fix up source expressions in target filters:
		    	//- Replace source element references using the recursive map
		    	//- Map referenced group names to their recursive names
		    	if (theInfo.recursive){
		            Set names = new HashSet();
		            for(Iterator sourceIter = sourceInfo.groups.iterator(); sourceIter.hasNext();) {
		                String sourceColumn = mapColumnName((String)sourceIter.next(), theInfo);
		                names.add(sourceColumn);
		            }
		            
					criteria = sourceInfo.criteria[2];
                    ReferenceMapper.mapReferences(criteria, theInfo.recursiveMap);
					theInfo.targetEntity.criteria = combineFilter(criteria, names, theInfo.targetEntity.groupName, theInfo.targetEntity.criteria, context);
					criteria = sourceInfo.criteria[5];
                    ReferenceMapper.mapReferences(criteria, theInfo.recursiveMap);
					theInfo.targetEntity.afterCriteria = combineFilter(criteria, names, theInfo.targetEntity.groupName, theInfo.targetEntity.afterCriteria, context);
		    	} else {
		    		//check to make sure target are not specified
					criteria = sourceInfo.getCombinedCriteria( new int[] {2, 5});
					if (criteria != null) {
						throw new QueryPlannerException(ExecutionPlugin.Util.getString("RelatePlanner.misapplied_wrapper", new Object[] {"source", "target", criteria })); //$NON-NLS-1$
					}
		    	}
		    }
		    
		    MappingEntry targetInfo = (MappingEntry)mappings.remove(theInfo.targetEntity.groupName);
			if (targetInfo != null) {
		    	theInfo.targetEntity.criteria = combineFilter(targetInfo.getCombinedCriteria( new int[] {0, 2}), targetInfo.groups, theInfo.targetEntity.groupName, theInfo.targetEntity.criteria, context);		    	
		    	// those before the relate limit the target rows that it keeps too
		    	theInfo.targetEntity.afterCriteria = combineFilter(targetInfo.getCombinedCriteria( new int[] {0, 2, 3, 5}), targetInfo.groups, theInfo.targetEntity.groupName, theInfo.targetEntity.afterCriteria, context);		    	

		    	//Check for illegal source expressions
		    	Criteria criteria = targetInfo.getCombinedCriteria( new int[] {1, 4});
		    	if (criteria != null) {
					throw new QueryPlannerException(ExecutionPlugin.Util.getString("RelatePlanner.misapplied_wrapper", new Object[] {"target", "source", criteria })); //$NON-NLS-1$
		    	}
			}

			MappingEntry mappingInfo = (MappingEntry)mappings.remove(theInfo.mappingEntity.groupName);
			if (mappingInfo != null){
		    	theInfo.mappingEntity.criteria = combineFilter(mappingInfo.getCombinedCriteria( new int[] {0, 3}), mappingInfo.groups, theInfo.mappingEntity.groupName, theInfo.mappingEntity.criteria, context);
		    	
		    	//Check for illegal source and target expressions
		    	Criteria criteria = mappingInfo.getCombinedCriteria( new int[] {1, 4});
		    	if (criteria != null) {
					throw new QueryPlannerException(ExecutionPlugin.Util.getString("RelatePlanner.misapplied_wrapper", new Object[] {"mapping", "source", criteria })); //$NON-NLS-1$
		    	}

		    	criteria = mappingInfo.getCombinedCriteria( new int[] {2, 5});
		    	if (criteria != null) {
					throw new QueryPlannerException(ExecutionPlugin.Util.getString("RelatePlanner.misapplied_wrapper", new Object[] {"mapping", "target", criteria })); //$NON-NLS-1$
		    	}
			}
			
			if (theInfo.recursive){
				//copy set of entries so entities can be removed from map
				Set entries = new HashSet(mappings.entrySet());
				//look for entities that were made recursive
				for(Iterator entryIter = entries.iterator(); entryIter.hasNext();) {
					Map.Entry entry = (Map.Entry)entryIter.next();
					String source = (String)entry.getKey();
					if (theInfo.recursiveGroups.contains(source)){
						MappingEntry anotherMapping = (MappingEntry)entry.getValue();
						
    					Criteria criteria = anotherMapping.getCombinedCriteria( new int[] {5, 2});
    					//do not copy criteria to entity
    					anotherMapping.criteria[5] = null;
    					anotherMapping.criteria[2] = null;
    					//update references to the recursive elements
    					ReferenceMapper.mapReferences(criteria, theInfo.recursiveMap);

						//Map source entity and group names to recursive names
    					String recursiveName = mapColumnName(source, theInfo); 
						Set names = new HashSet();
						for(Iterator sourceIter = anotherMapping.groups.iterator(); sourceIter.hasNext();) {
							String sourceColumn = mapColumnName((String)sourceIter.next(), theInfo);
							names.add(sourceColumn);
						}
						criteria = QueryUtil.mapCriteria(names, recursiveName, criteria, context);
						
						//Map the recursive group elements to their definitions
						Map replacement = new HashMap();
    					List references = getGroupElements(recursiveName, context.getMetadata());
    					List originalGroups = context.getCommand(recursiveName).getProjectedSymbols();
    					// The loop bound is the projected symbol count. The group symbol that
    					// getGroupElements appends last is therefore left unpaired, and only
    					// elements map to their definition symbols.
    					for (int k = 0; k < originalGroups.size(); k++) {
	                        replacement.put(references.get(k), originalGroups.get(k));
						}

						ReferenceMapper.mapReferences(criteria, replacement);
						
						//Add the criteria to the select of the recursive group
						Query selectNode = (Query)context.getCommand(recursiveName);
						if(criteria != null) {
						    selectNode.setCriteria(Criteria.combineCriteria(selectNode.getCriteria(), criteria)); 
						    QueryUtil.addCriteriaGroups(selectNode, criteria);			
						    //Update command in context
							context.putCommand(recursiveName, selectNode);
						}
					}
				}
			}
		}
	}

    /**
     * Map a source group name to its recursive group name based on the mapping
     * in theInfo
     * 
     * @param sourceGroup
     * @param theInfo
     * @return
     */
    private static String mapColumnName(String sourceGroup, PlanNode theInfo){
        GroupSymbol group = new GroupSymbol(sourceGroup);
        GroupSymbol recursiveGroup = (GroupSymbol)theInfo.recursiveMap.get(group);
        // Names without a recursive entry are returned unchanged. For example, "M.EMP" maps to
        // "M.EMP_R" only after that group was made recursive.
        if (recursiveGroup != null){
            group = recursiveGroup;
            sourceGroup = group.getName();
        }
        return sourceGroup;
    }


    /**
     * @param filter
     * @param references
     * @param group
     * @param existing
     * @param context
     * @return
     * @throws QueryPlannerException
     * @throws QueryMetadataException
     * @throws BrabeLiaComponentException
     */
    private static Criteria combineFilter(Criteria filter, Set references, String group, Criteria existing, PlanningContext context) 
    throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException{
    	Criteria replacedFilter = null;
		// A null filter adds nothing, so only the existing criteria are passed on.
		if (filter != null) {
			replacedFilter = QueryUtil.mapCriteria(references, group, filter, context);
		}
		// The result is the existing criteria combined with the filter after group names are
		// mapped.
		return Criteria.combineCriteria(existing, replacedFilter);
    }
    
    public static void propagateCriteria(Map mappings, PlanningContext context)
	throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
    	if (context.relateInfos == null) {
    		return;
    	}
    	
    	for (Iterator i = context.relateInfos.iterator(); i.hasNext();) {    		
    		PlanNode theInfo = (PlanNode) i.next();
    		
    		// Later putAll calls win on equal keys, so the mapping entity's entries override
    		// target entries, and target entries override source entries.
    		Map columnMap = new HashMap();
    		columnMap.putAll(theInfo.sourceEntity.columnMap);
    		columnMap.putAll(theInfo.targetEntity.columnMap);
    		columnMap.putAll(theInfo.mappingEntity.columnMap);

    		applyMapping(theInfo.sourceEntity.criteria, theInfo.sourceEntity.viewName, theInfo.sourceEntity.groupName, columnMap, context);
    		// Target criteria go into the source view. Target after-criteria and mapping criteria
    		// go into the target view.
    		applyMapping(theInfo.targetEntity.criteria, theInfo.sourceEntity.viewName, theInfo.targetEntity.groupName, columnMap, context);
    		applyMapping(theInfo.targetEntity.afterCriteria, theInfo.targetEntity.viewName, theInfo.targetEntity.groupName, columnMap, context);
    		applyMapping(theInfo.mappingEntity.criteria, theInfo.targetEntity.viewName, theInfo.mappingEntity.groupName, columnMap, context);
    		
    		if (theInfo.mappingEntity.criteria != null){
    			ReferenceMapper.mapReferences(theInfo.mappingEntity.criteria, columnMap);
    			//compare groups of the mapping criteria against the source wrappers
    			Collection predicateGroups = GroupCollector.getGroups(theInfo.mappingEntity.criteria);
				List sourcePullDown = theInfo.sourceEntity.wrappers;
				List pulledDown = new ArrayList();
				for (int j = 0; j < sourcePullDown.size(); j++) {
					Criteria sourceWrapper = (Criteria) sourcePullDown.get(j);
					Collection allGroups = GroupCollector.getGroups(sourceWrapper);
					int groupCount = allGroups.size();
					// If removing the criteria groups shrinks the wrapper's group set, the wrapper
					// shares at least one group with the mapping criteria and is pulled into the
					// source view.
					allGroups.removeAll(predicateGroups);
					if (allGroups.size() < groupCount) {
						//wrapper shares a group with the criteria
						pulledDown.add(sourceWrapper);
					}
				}
    			
				Query select = (Query) context.getCommand(theInfo.sourceEntity.viewName);
				Set existing = new HashSet(select.getFrom().getGroups());
				Criteria joinCriteria = select.getCriteria();
    			
				Map uniqueMap = new HashMap();
				// Each group of the mapping criteria gets a fresh alias that is not among the
				// source view's from groups. It is registered as a temp group with the old
				// elements, and uniqueMap pairs old with new elements by position.
				for (GroupSymbol group : (Collection<GroupSymbol>)predicateGroups) {
					GroupSymbol newGroup = uniqueFrom(group, existing);
					//get old references
					List references = RelateQueries.getElements(group, context.getMetadata());
					//add entries to metadata so that references can be resolved into new group name
					TempMetadataStore tempMetadataStore = new TempMetadataStore( context.tempMetadata);
					tempMetadataStore.addTempGroup(newGroup.getBaseName(), references);
					//resolve new group
					try {
						GroupResolver.resolveGroupSymbol(newGroup, context.getMetadata());
					} catch (QueryResolverException e) {
						throw new BrabeLiaComponentException(e);
					}
					//get new Elements
			  		List newReferences = RelateQueries.getElements(newGroup, context.getMetadata());

			  		//build refs map
					Iterator newIter = newReferences.iterator(); 
					for (Iterator originalIter = references.iterator(); originalIter.hasNext();) {
						uniqueMap.put(originalIter.next(), newIter.next());
					}
					select.getFrom().addGroup(newGroup);
				}

				//recreate join criteria by cloning original and applying changed elements
				Criteria newPullup = (Criteria)theInfo.mappingEntity.criteria.clone();
				ReferenceMapper.mapReferences(newPullup, uniqueMap);
				joinCriteria = Criteria.combineCriteria(joinCriteria, newPullup);
				//pull down wrappers by adding to joinCriteria
				for (Iterator j = pulledDown.iterator(); j.hasNext();) {
					Criteria wrapper = (Criteria)j.next();
					ReferenceMapper.mapReferences(wrapper, uniqueMap);
					joinCriteria = Criteria.combineCriteria(joinCriteria, wrapper);					
				}
				
				select.setCriteria(joinCriteria);
			}
		}
	}

	private static void applyMapping(Criteria criteria, String entity, String groupName, Map columnMap, PlanningContext context) 
	throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
		
		// Null criteria leave the entity view unchanged.
		if (criteria == null) {
			return;
		}
		//Map criteria and add to the criteria of the entity view
		ReferenceMapper.mapReferences(criteria, columnMap);
		Query select = (Query) context.getCommand(entity);
		select.setCriteria(Criteria.combineCriteria(select.getCriteria(), criteria));
	}

	static HintNode buildUpperCaseRefs(Map compoundNameMap, String groupName) {
		HintNode option = (HintNode)compoundNameMap.get(groupName);
		HintNode hintNode = new HintNode();
		if (option != null) {
			List selectRefs = option.getElementList();
	        List upperCaseSymbols = new ArrayList();
	        Iterator symbolIter = selectRefs.iterator();
	        while(symbolIter.hasNext()) {
	        	ElementSymbol symbol = (ElementSymbol) symbolIter.next();
	            // Only short names are kept, upper-cased. For example, EMP.Name becomes NAME.
	            String upper = symbol.getShortName().toUpperCase();
	            upperCaseSymbols.add(new ElementSymbol(upper));
	        }
	        hintNode.setElementList(upperCaseSymbols);
		}
		return hintNode;
	}

	/**
	 * Finish creating criteria and wrapping if needed
	 * @param info
	 * @throws BrabeLiaComponentException 
	 * @throws QueryPlannerException 
	 * @throws QueryMetadataException 
	 */
	private static void addWrapperCriteria(PlanNode info, PlanningContext context) throws BrabeLiaComponentException, QueryPlannerException, QueryMetadataException {
		// Only recursive relates get these criteria.
		if (!info.recursive) {
			return;
		}

		//Alter criteria in recursive nodes
		try {
			Iterator targetIter = info.replacedSymbols.iterator();
			Iterator sourceIter = info.recursiveSymbols.iterator();
			while(targetIter.hasNext()) {
				ElementSymbol targetSymbol = (ElementSymbol)targetIter.next();
				ElementSymbol sourceSymbol = (ElementSymbol)sourceIter.next();

				// Each replaced element is restricted by a negated subquery over the source view's
				// recursive element. The condition is added to the recursive target group's
				// command.
				SubquerySetCriteria subQuery = new SubquerySetCriteria();
				subQuery.setNegated(true);

				ElementSymbol ele = new ElementSymbol(info.targetEntity.viewName + "." + targetSymbol.getShortName()); //$NON-NLS-1$
		        ElementResolver.resolveElement(ele, context.getMetadata());
				subQuery.setExpression(ele);

				Query selectNode = new Query();
				FromClause from = new FromClause();
		        GroupSymbol sourceView = new GroupSymbol(info.sourceEntity.viewName);
		        GroupResolver.resolveGroupSymbol(sourceView, context.getMetadata());
				from.addGroup(sourceView);
				selectNode.setFrom(from);
				
				Select select = new Select();
				select.setDistinct(true);
				
				ElementSymbol eleRef = new ElementSymbol(info.sourceEntity.viewName + "." + sourceSymbol.getShortName()); //$NON-NLS-1$
		        ElementResolver.resolveElement(eleRef, context.getMetadata());
				select.addSymbol(eleRef);
		        selectNode.setSelect(select);

		        RelateQueries.resolveCommand(selectNode, context);	        
				subQuery.setCommand(selectNode);				
		        
				Query targetQuery = (Query)context.getCommand(info.targetEntity.groupName);
				targetQuery.setCriteria(Criteria.combineCriteria(targetQuery.getCriteria(), subQuery));
			}
		} catch (QueryResolverException e) {
			throw new BrabeLiaComponentException(e);
		}
	    
	}

}

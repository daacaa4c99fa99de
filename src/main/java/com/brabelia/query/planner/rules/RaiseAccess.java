package com.brabelia.query.planner.rules;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryPlannerException;
import com.brabelia.core.util.Assertion;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.optimizer.capabilities.CapabilitiesFinder;
import com.brabelia.query.planner.relational.OptimizerRule;
import com.brabelia.query.planner.relational.RuleStack;
import com.brabelia.query.plannodes.PlanNode;
import com.brabelia.query.plannodes.NodeFactory;
import com.brabelia.query.plannodes.NodeConstants.Info;
import com.brabelia.query.plannodes.PlanTreeUtil;
import com.brabelia.query.plannodes.NodeTypes.TypeId;
import com.brabelia.query.analysis.AnalysisRecord;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.util.EvaluationUtil;
import com.brabelia.query.sql.util.ExpressionCollector;
import com.brabelia.query.sql.symbol.AliasSymbol;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.SingleElementSymbol;
import com.brabelia.query.sql.symbol.ScalarSubquery;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.JoinType;
import com.brabelia.query.sql.util.ElementCollector;
import com.brabelia.query.sql.util.GroupCollector;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.Symbol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Rule that raises access nodes up the plan tree whenever the source model
 * supports the operation of the parent node, merging sibling access nodes under a
 * join when they share a model.
 */
public final class RaiseAccess implements OptimizerRule {

	private static final String DEFAULT_NAME = "EXPR"; //$NON-NLS-1$

	public PlanNode execute(PlanNode root, QueryMetadataInterface metadata, CapabilitiesFinder capFinder,
                          RuleStack rules, AnalysisRecord context, CommandContext options) throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException  {

        // Repeats until a full pass raises nothing. Access nodes are collected again on each pass
        // because raises and merges reshape the tree.
        boolean modified = true;
        while (modified) {
            modified = false;
            List<PlanNode> accessNodes = PlanTreeUtil.findAllOfType(root, TypeId.ACCESS);

            for (PlanNode node : accessNodes) {
                PlanNode newRoot = applyRuleToNode(root, node, metadata, capFinder);
                if(newRoot != null) {
                    modified = true;
                    // Later nodes in the same pass work against the updated root.
                    root = newRoot;
                }
            }
        }

        // For each access node, insert a copy of its node structure above it where needed.
        List<PlanNode> nodes = PlanTreeUtil.findAllOfType(root, TypeId.ACCESS);
        // Runs only after raising has settled, so each final access node is handled once.
        for (PlanNode node : nodes) {
            root = processNode(root, node);
        }

        return root;
	}

    /**
     * Returns the new root after a raise or merge, or null when nothing changed. The caller treats
     * any non-null value as a change.
     */
    PlanNode applyRuleToNode(PlanNode root, PlanNode node, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
        throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {

        PlanNode parent = node.getParent();
        if(parent == null) {
            return null;
        }

        switch(parent.getType()) {
            case TypeId.DUP_REMOVAL:
                // Check capabilities to see if access node should be raised
                Object modelIDDistinct = getModelForNode(node, metadata);
                if(modelIDDistinct == null) {
                	return null;
                }
                if(ModelSupportChecker.supportsDistinct(modelIDDistinct, metadata, capFinder)) {
                    return raiseAccessNode(root, node, parent);
                }
                break;
            case TypeId.JOIN:
                // Merge the child access nodes when they all share one model
                Object commonModelId = getCommonModelID(parent, metadata, capFinder, false);
                if(commonModelId != null) {
                    mergeAccessNodes(parent, commonModelId);
                    // A merge leaves the root as it is, but the root is returned so the caller
                    // registers a modification.
                    return root;
                }
                break;
            case TypeId.PROJECT:
                List criteriaList = (List) parent.getProperty(Info.SELECT_COLUMNS);
                List nonRaiseable = new ArrayList(criteriaList.size());
                Iterator critIter = criteriaList.iterator();
                Object modelIDProject = getModelForNode(node, metadata);
                if(modelIDProject == null) {
                	return null;
                }
                while(critIter.hasNext()) {
                    // A single criteria that the model cannot evaluate blocks raising through the
                    // whole node.
                    if(!canRaiseCriteria((SingleElementSymbol) critIter.next(), true, nonRaiseable, modelIDProject, metadata, capFinder)) {
                        return null;
                    }
                }
                if(nonRaiseable.size() > 0) {
                    // This replaces any aliased criteria list already on the access node.
                    node.setProperty(Info.ALIASED_CRITERIA, nonRaiseable);
                }
                return raiseAccessNode(root, node, parent);
            case TypeId.SELECT:
                Object childModelId = getModelForNode(node, metadata);
                if(childModelId == null) {
                	return null;
                }
                if(isFlagged(parent)) {
                    // Flagged joins skip the group and subquery checks, but they need grouping
                    // support and support for every join expression.
                    if (! ModelSupportChecker.supportsGrouping(null, childModelId, metadata, capFinder)) {
                        return null;
                    }

                    Criteria flaggedCriteria = (Criteria) parent.getProperty(Info.SELECT_CRITERIA);
                    Collection jExp = ExpressionCollector.getExpressions(flaggedCriteria, true);
                    for (Iterator jIter = jExp.iterator(); jIter.hasNext();) {
                        Expression expr = (Expression) jIter.next();
                        if(! ModelSupportChecker.supportsExpression(childModelId, expr, metadata, capFinder)) {
                            return null;
                        }

                    }
                    return raiseAccessNode(root, node, parent);
                }

                // Check to see if we can raise this node
                Criteria criteria = (Criteria) parent.getProperty(Info.SELECT_CRITERIA);
                Collection critGroups = GroupCollector.getGroups(criteria);

                // Don't raise if there aren't any groups
                if(critGroups.size() == 0) {
                    return null;

                // Don't raise if the only group in the criteria is a temporary group
                } else if(critGroups.size() == 1) {
                    GroupSymbol group = (GroupSymbol) critGroups.iterator().next();
                    if(metadata.isTemporaryGroup(group.getGroupID())) {
                        return null;
                    }
                }

                if(hasCriteria(parent)) {
                    // Verify that the source supports subqueries
                    if(! ModelSupportChecker.supportsSubquery(parent, metadata, capFinder)) {
                        return null;
                    }
                }

                // Check whether the criteria can be evaluated by the model
                if(CriteriaEvaluator.canEvaluate(criteria, childModelId, metadata, capFinder)) {
                    return raiseAccessNode(root, node, parent);
                }
                break;
            case TypeId.SORT:
                Object modelIDAlias = getModelForNode(node, metadata);
                if(modelIDAlias == null) {
                	return null;
                }
                // the source sorts on the expressions as written, so it must be able to evaluate them
                for (Iterator sortIter = ((List) parent.getProperty(Info.SORT_ORDER)).iterator(); sortIter.hasNext();) {
                    if (!CriteriaEvaluator.canEvaluate(sortIter.next(), modelIDAlias, metadata, capFinder)) {
                        return null;
                    }
                }
                if(ModelSupportChecker.supportsOrderBy(modelIDAlias, metadata, capFinder)) {
                    // Aliased criteria move from the parent onto the access node before the parent
                    // is passed over.
                    raiseNodeCriteria(node, parent);
                    return raiseAccessNode(root, node, parent);
                }
                break;
            case TypeId.GROUP:

                // Check capabilities to see if access node should be raised
                Object modelIDGroup = getModelForNode(node, metadata);
                // Access nodes whose model is virtual are never raised through a group node.
                if(modelIDGroup == null || metadata.isVirtualModel(modelIDGroup)) {
                    return null;
                }
                
                // Make sure the source supports the constraints of the parent
                List groupingColumns = (List) parent.getProperty(Info.GROUP_CLAUSE);
                if (ModelSupportChecker.supportsGrouping(groupingColumns, modelIDGroup, metadata, capFinder)) {

                    // The walk starts at the parent's parent, so the group node itself is judged
                    // only by the grouping check.
                    if(canRaiseThroughNodes(parent.getParent(), modelIDGroup, metadata, capFinder)) {
                        return raiseAccessNode(root, node, parent);
                    }
                }
                break;
            default:
                // Do nothing
                break;
        }    

        return null;
    }
    
    private boolean hasCriteria(PlanNode selectNode){
    	Criteria critNode = (Criteria) selectNode.getProperty(Info.SELECT_CRITERIA);
    	// True when the join criteria reference at least one element.
    	return (ElementCollector.getElements(critNode, true).size() > 0);    	
    }
    
    private void raiseNodeCriteria(PlanNode accessNode, PlanNode parentNode){
    	
    	// the SelectAliases
    	List aliases = (List)parentNode.getProperty(Info.SORT_ORDER);
    	
    	// load up already existing aliases on the access node (at most one project node may exist)
    	List critNodeAliases = null;
		List critNodes = PlanTreeUtil.findAllOfType(accessNode, TypeId.PROJECT);
		// More than one project node under the access node fails this assertion.
		Assertion.assertTrue(critNodes.size() <= 1);
		if(critNodes.size() == 1) {
			PlanNode critNode = (PlanNode)critNodes.get(0);
			critNodeAliases = (List)critNode.getProperty(Info.SELECT_COLUMNS);
			// the columns as the select list names them, before they are renamed for the source
			critNode.setProperty(Info.ALIASES, new ArrayList(critNodeAliases));
		}
		if (critNodeAliases == null) {
			critNodeAliases = new ArrayList();			
		}

		// load up the  aliases on the access node (or add a new one)
		List accessSelectAliases = (List)accessNode.getProperty(Info.ALIASED_CRITERIA);
		// The new list is stored on the access node before it is filled, so entries the helpers
		// add end up on the node.
		if (accessSelectAliases == null) {
			accessSelectAliases = new ArrayList();
			accessNode.setProperty(Info.ALIASED_CRITERIA, accessSelectAliases); 
		}

    	// move the aliased critera from the parent node to the access node
    	List<SingleElementSymbol> colCopy = new ArrayList<SingleElementSymbol>(aliases);
    	// Iterates a copy because the helpers remove and insert entries in the parent's alias list
    	// during the loop, which would break a live iterator over it.
    	for(final SingleElementSymbol crit : colCopy) {
    		// SingleElementSymbol that are neither aliased nor compare criteria stay in the parent list
    		// unchanged, and so does an expression that the select list does not hold: the source
    		// sorts on it as written.
    		if(crit instanceof AliasSymbol) {
    			raiseAliasedCriteria((AliasSymbol) crit, accessSelectAliases, aliases, critNodeAliases);
    		} else if(crit instanceof ExpressionSymbol && critNodeAliases.contains(crit)) {
    			// create an aliased criteria 
                wrapWithAlias(crit, crit, accessSelectAliases, aliases, critNodeAliases);
    		}    			
    	}// for critera
    }
    
    /** 
	 * Wraps the criteria in an {@link AliasSymbol} with a unique name and puts the
	 * wrapped criteria in place of the original one in each of the given lists.
	 * @param origCrit criteria to be replaced
	 * @param newCrit criteria to be wrapped
	 */
	private static void wrapWithAlias(SingleElementSymbol origCrit, SingleElementSymbol newCrit, List selectAlias, List aliasedCrit, List critNodeAliases) {
		// The name is checked only against the parent's aliases and the criteria node's aliases,
		// not against the first list.
		String name = generateUniqueName(aliasedCrit, critNodeAliases);

		AliasSymbol parentAlias = new AliasSymbol(name, newCrit);
		int aliasedCritRef = aliasedCrit.indexOf(origCrit);
		if (aliasedCritRef != -1) {
			aliasedCrit.remove(aliasedCritRef);
			aliasedCrit.add(aliasedCritRef, parentAlias);
		} 

		// The select alias list and the criteria node list get the same wrapper instance, and the
		// parent list gets its own. All three share one name.
		AliasSymbol sharedAlias = new AliasSymbol(name, newCrit);
		// A replacement keeps the original position. Only this list gains a new entry when the
		// original is absent.
		int selectAliasRef = selectAlias.indexOf(origCrit);
		if (selectAliasRef != -1) {
			selectAlias.remove(selectAliasRef);
			selectAlias.add(selectAliasRef, sharedAlias);
		} else {
			selectAlias.add(sharedAlias);
		}
		
		int critNodeAliasesRef = critNodeAliases.indexOf(origCrit);
		if (critNodeAliasesRef != -1) {
			critNodeAliases.remove(critNodeAliasesRef);
			critNodeAliases.add(critNodeAliasesRef, sharedAlias);
		}
	}

	private static void raiseAliasedCriteria(AliasSymbol aliasCrit, 
			                 List accessNodeAliased,
	                         List selectAlias,
	                         List critNodeAliases) {
		
		SingleElementSymbol critToRaise = aliasCrit.getSymbol();
		
		// Only aliases that also appear in the criteria node's list are touched; the others are
		// left as they are.
		int critNodeRef = critNodeAliases.indexOf(aliasCrit);
		// An alias over a bare element is unwrapped to the element in place. An alias over a
		// compare criteria is wrapped again under a fresh name.
		if (critNodeRef != -1 && critToRaise instanceof ElementSymbol) {
			// replace the alias with the element in the select alias list
			int selectRef = selectAlias.indexOf(aliasCrit);
			if (selectRef != -1) {
				selectAlias.remove(selectRef);
				selectAlias.add(selectRef, critToRaise);	
			}
			
			// replace the alias with the element in the criteria node aliases
			critNodeAliases.remove(critNodeRef);
			critNodeAliases.add(critNodeRef, critToRaise);	
			
			
		} else if(critNodeRef != -1 && critToRaise instanceof ExpressionSymbol) {
			
			wrapWithAlias(aliasCrit, critToRaise, accessNodeAliased, selectAlias, critNodeAliases);
			
		}
	}
    
	/**
	 * @param nodeAliasCrit list of <code>Symbol</code> objects
	 * @param criteria list of <code>Symbol</code> objects
	 * @return a new name that does not conflict with any existing names
	 */
	private static String generateUniqueName(List nodeAliasCrit, List criteria) {
		// When both lists are empty, no name can collide: the default name is returned.
		if (nodeAliasCrit.isEmpty() && criteria.isEmpty()) {
			return DEFAULT_NAME;
		}

		Collection names = new HashSet();
		for (Iterator copyIter = nodeAliasCrit.iterator(); copyIter
				.hasNext();) {
			Symbol nextSelect = (Symbol) copyIter.next();
			names.add(nextSelect.getName().toUpperCase());
			if (nextSelect instanceof AliasSymbol) {
				names.add(((AliasSymbol) nextSelect)
						.getSymbol().getName().toUpperCase());
			}
		}

		for (Iterator copyIter = criteria.iterator(); copyIter.hasNext();) {
			Symbol nextSelect = (Symbol) copyIter.next();
			names.add(nextSelect.getName().toUpperCase());
			if (nextSelect instanceof AliasSymbol) {
				names.add(((AliasSymbol) nextSelect)
						.getSymbol().getName().toUpperCase());
			}
		}
		
		String name = DEFAULT_NAME;

		int count = 1;
		// Names are compared upper-cased, so collisions ignore case. The numeric suffix is swapped
		// rather than stacked: with EXPR and EXPR_1 taken, the name goes EXPR, EXPR_1, EXPR_2,
		// never EXPR_1_2.
		while (names.contains(name)) {
			int previous = name.lastIndexOf("_" + (count - 1)); //$NON-NLS-1$
			if (previous != -1) {
				String oldName = name.substring(0, previous);
				name = oldName + "_" + count; //$NON-NLS-1$
			} else {
				name = name + "_" + count; //$NON-NLS-1$
			}
			count++;
		}
		return name;
	}

    boolean canRaiseCriteria(SingleElementSymbol crit,
							boolean removeRaisedChilds,
							Collection nonRaiseable, 
							Object modelID,
							QueryMetadataInterface metadata,
							CapabilitiesFinder capFinder) 
    throws BrabeLiaComponentException, QueryMetadataException {
        
        SingleElementSymbol subCrit = crit;
        // Check to see if we can raise this node
		if(subCrit instanceof AliasSymbol) {			
		    // Capabilities are judged on the wrapped criteria, and it is this unwrapped criteria
		    // that gets recorded as non-raisable.
		    subCrit = ((AliasSymbol) crit).getSymbol();
		}
        if(!CriteriaEvaluator.canEvaluate(subCrit, modelID, metadata, capFinder)) {
            return false;
        }
    
        if (subCrit instanceof ExpressionSymbol) {
		    ExpressionSymbol compCrit = (ExpressionSymbol) subCrit;
		    if(compCrit.getExpression() == null) {
		        return true;
		    }
		    // Without removeRaisedChilds, only the evaluation check above applies.
		    if (removeRaisedChilds) {	
				if (compCrit.getExpression() instanceof ScalarSubquery) {				
					return false;
				}
				// constant valued conditions need source support for constants
				if(compCrit.getExpression() instanceof Constant || 
						EvaluationUtil.isConstant(compCrit.getExpression(), true)) {
	                if (!ModelSupportChecker.supportsConstant(modelID, metadata, capFinder)) {
	                	return false;
	                }
	
	            }
				if(compCrit.getExpression() instanceof ElementSymbol) {
					return true;
				}
				
				// Any other kind of condition still allows the raise, but it is reported through
				// nonRaiseable so the caller keeps it on the access node.
				nonRaiseable.add(subCrit);
		    }
        }
        return true;
    }

    PlanNode raiseAccessNode(PlanNode root, PlanNode node, PlanNode parent) {
        // The access node is cut loose from the parent before it takes the parent's place.
        PlanTreeUtil.replaceWithChildren(parent, node);
        node.setParent(null);

        // If parent has a parent, replace with new access node
        // Otherwise make new node root and replace parent, which is root
        if(parent.getParent() != null) {
            PlanTreeUtil.replaceChild(parent.getParent(), parent, node);
        } else {
            // When the parent was the root, the parent goes under the access node, which is
            // returned as the new root.
            PlanTreeUtil.appendChild(node, parent);
            root = node;
        }

        return root;
    }

    boolean isFlagged(PlanNode parent) {

        // Check to see if this node was flagged by an earlier rule.
        Boolean flagged = (Boolean) parent.getProperty(Info.IS_FLAGGED);
        // A missing or false flag counts as unflagged.
        if (flagged != null && flagged.equals(Boolean.TRUE)) {
            return true;
        }

        return false;
    }

    /**
     * Walks up to the first source node or the root. An unflagged select node blocks the raise.
     * Flagged select nodes need evaluable join criteria, project nodes need every criteria
     * evaluable, and all other types pass unchecked.
     */
    boolean canRaiseThroughNodes(PlanNode current, Object modelId, QueryMetadataInterface metadata, CapabilitiesFinder capFinder) throws QueryMetadataException, BrabeLiaComponentException {

        // Walk up until a source node is reached
        while(current != null && current.getType() != TypeId.SOURCE) {

            // Check all join criteria for compatibility with model
            if(current.getType() == TypeId.SELECT) {

                if(! isFlagged(current)) {
                    return false;
                }

                if(! CriteriaEvaluator.canEvaluate((Criteria) current.getProperty(Info.SELECT_CRITERIA), modelId, metadata, capFinder)) {
                    return false;
                }
                // the subqueries of a HAVING are run by the engine, as those of a WHERE are
                if(! ModelSupportChecker.supportsSubquery(current, metadata, capFinder)) {
                    return false;
                }

            // Check the node's criteria for compatibility with model
            } else if(current.getType() == TypeId.PROJECT) {
                List<SingleElementSymbol> crits = (List<SingleElementSymbol>) current.getProperty(Info.SELECT_COLUMNS);
                for (SingleElementSymbol conditionCriteria : crits) {
                    if(!CriteriaEvaluator.canEvaluate(conditionCriteria, modelId, metadata, capFinder)) {
                        return false;
                    }
                }
            }

            current = current.getParent();
        }

        return true;
    }

    /**
     * Returns the model shared by every child. Returns null when a child is not an access node (or
     * a join, under crossJoinCheckOnly), has no model, repeats a group without identity support,
     * or fails the join capability checks.
     */
    static Object getCommonModelID(PlanNode node, QueryMetadataInterface metadata,CapabilitiesFinder capFinder, boolean crossJoinCheckOnly) throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {

        Object modelID = null;

        List groups = new ArrayList();
        List<PlanNode> children = node.getChildren();
        for (PlanNode child : children) {
        	boolean isAccess = child.getType() == TypeId.ACCESS;
        	boolean isJoin = child.getType() == TypeId.JOIN;
        	if (!isAccess && (!crossJoinCheckOnly || !isJoin)) {
        		return null;
        	}
            Object current = getModelForNode(child, metadata);
            if(current == null) {
                return null;
            }
            // set the modelID on the current node when it matches the previous one
            if(current.equals(modelID)) {
    			// The join is marked with the model once a second child confirms the first child's
    			// model.
    			node.setProperty(Info.MODEL_ID, current);
            }

            boolean uniqueNames = ModelSupportChecker.supportsIdentity(current, metadata, capFinder);
            
            // Determine if there will be a name conflict if we move forward, if so return null
            Iterator<GroupSymbol> groupIter = child.getGroups().iterator();
            while(groupIter.hasNext()) {
                GroupSymbol groupSymbol = groupIter.next();
                Object groupID = groupSymbol.getGroupID();
                // Repeated group IDs are allowed only when the current child's model supports
                // identity.
                if(!uniqueNames && groups.contains(groupID)) {
                    return null;                    
                }
                groups.add(groupID);
            }

			// check that we haven't stumbled on a different model since the children don't match
			if(modelID == null) {
                // The capability checks run once, against the first child's model, and later
                // children only have to match it. A supported key join skips all of them.
                if (!supportsKeyJoin(node, metadata, current)) {
                    // check for connector capabilities to ensure a pushdown join
                    List joinPredicates = (List) node.getProperty(Info.JOIN_CRITERIA);

                    if (!ModelSupportChecker.supportsJoin(current, (JoinType) node.getProperty(Info.JOIN_TYPE), metadata, capFinder)) {
                        return null;
                    }

                    JoinType joinOptions = (JoinType) node.getProperty(Info.JOIN_TYPE);

                    if (joinOptions.isStreaming()) {
                        if (!ModelSupportChecker.supportsSpecialJoin(current, joinOptions, metadata, capFinder)) {
                            return null;
                        }
                    }

                    // Check for condition pushdown
                    boolean hasNonEqui = false;

                    if (joinPredicates != null) {
                        Iterator predIter = joinPredicates.iterator();
                        while (predIter.hasNext()) {
                            Criteria jc = (Criteria) predIter.next();
                            List conditions = ElementCollector.getElements(jc, false);
                            // Any predicate that references elements triggers the join criteria
                            // capability check.
                            if(conditions.size() > 0) {
                                hasNonEqui = true;
                                break;
                            }
                        }
                        if (hasNonEqui && !ModelSupportChecker.supportsJoinCriteria(current, joinPredicates, metadata, capFinder)) {
                            return null;
                        }
                    }
                    //check to see if a dependent join can be supported
                    Set<GroupSymbol> dependentGroups = null;
                    if (metadata.modelSupports(current, QueryMetadataInterface.MODEL_DEPENDENT_JOIN)) {
                    	dependentGroups = collectSourceGroups(node, metadata, capFinder);
                    	// Under MODEL_DEPENDENT_JOIN, the merge is refused when more than one group is
                    	// referenced above the join.
                    	if (dependentGroups.size() > 1) {
                    		return null;
                    	}
                    }
                    if (metadata.modelSupports(current, QueryMetadataInterface.MODEL_KEY_JOINS_ONLY)) {
                    	if (dependentGroups == null) {
                    		dependentGroups = collectSourceGroups(node, metadata, capFinder);
                    	}
                		// canRaiseJoin returns true when the join must stay split; a join without
                		// predicates is raised, as with an empty list of them.
                		if (joinPredicates != null && canRaiseJoin(node, dependentGroups, joinPredicates, metadata)) {
                		    return null;
                        }
                    }
                }
                modelID = current;
			} else if(!modelID.equals(current)) {
                return null;
            }
        }

        return modelID;
    }

    /**
     * Checks if the source supports a key join based on the capabilities and metadata.
     *  
     * @param node join node
     * @param metadata
     * @param identifier model id
     * @return
     * @throws QueryMetadataException
     * @throws BrabeLiaComponentException
     */
    private static boolean supportsKeyJoin(PlanNode node,
                                    QueryMetadataInterface metadata,
                                    Object identifier) throws QueryMetadataException,
                                                      BrabeLiaComponentException {
    	boolean hasKeyJoin = false;
    	List joinPredicates = (List) node.getProperty(Info.JOIN_CRITERIA);
        // Requires MODEL_SUPPORTS_KEY_JOIN on the model and join predicates on the node; otherwise the
        // result is false.
        if (metadata.modelSupports(identifier, QueryMetadataInterface.MODEL_SUPPORTS_KEY_JOIN) && joinPredicates != null) {
    		for (Iterator preditor = joinPredicates.iterator(); preditor.hasNext();) {
				Criteria predicate = (Criteria)preditor.next();
				if (predicate instanceof CompareCriteria) {
					CompareCriteria jp = (CompareCriteria)predicate;
					if (jp.getLeftExpression() instanceof ElementSymbol && jp.getRightExpression() instanceof ElementSymbol) {
	   		         	ElementSymbol leftExpr = (ElementSymbol)jp.getLeftExpression();
	   		         	ElementSymbol rightExpr = (ElementSymbol)jp.getRightExpression();
	   		         	Object idA = leftExpr.getElementID();
	   		         	Object idB = rightExpr.getElementID();
	   		         	
	   		         	// Either side meeting the element checks counts as a key join.
	   		         	if (isForeignKeyJoin(leftExpr, rightExpr, metadata)) {
	   		         		if (metadata.elementSupports(idA, QueryMetadataInterface.ELEMENT_SEARCHABLE) &&
	   		         			metadata.elementSupports(idA, QueryMetadataInterface.ELEMENT_NOT_NULL) &&
	   		         			!metadata.elementSupports(idA, QueryMetadataInterface.ELEMENT_SELECTABLE)) {
	   		         			hasKeyJoin = true;
	   		         			continue;
	   		         		} else if (metadata.elementSupports(idB, QueryMetadataInterface.ELEMENT_SEARCHABLE) &&
	   		         				   metadata.elementSupports(idB, QueryMetadataInterface.ELEMENT_NOT_NULL) &&
	   		         				   !metadata.elementSupports(idB, QueryMetadataInterface.ELEMENT_SELECTABLE)) {		   		         					
	   		         				   hasKeyJoin = true;
	   		         				   continue;
	   		         		}
	   		         	}
	   		         	// The first element-to-element predicate that is not a key join ends the
	   		         	// scan with the result so far.
	   		         	return hasKeyJoin;
					}
				}
		    }
        }
        
        return hasKeyJoin;
    }
    
    private static boolean isForeignKeyJoin(ElementSymbol leftElement,
                                     ElementSymbol rightElement,
                                     QueryMetadataInterface metadata) throws QueryMetadataException,
                                                                     BrabeLiaComponentException {
        // True when one side's group has a foreign key referencing a single-column unique key made
        // of the other side's element, for example right.fk referencing a key that holds only
        // left.id. The right-to-left direction is checked first, then the reverse.
        boolean isForeignKeyJoin = false;
        // find if a foreign key of the right group references a single element unique key on the left element
        Object rightGroupId = rightElement.getGroupSymbol().getGroupID();
        Object leftGroupId = leftElement.getGroupSymbol().getGroupID();
    	
        Collection foreignKeys = metadata.getForeignKeysInGroup(rightGroupId);
		Collection primarykeys = metadata.getUniqueKeysInGroup(leftGroupId);
		for (Object foreignKeyId : foreignKeys) {
			Object primaryKeyID = metadata.getPrimaryKeyIDForForeignKeyID(foreignKeyId);
			if (!primarykeys.contains(primaryKeyID)) {
				continue;
			}
			Collection primaryKeyElements = metadata.getElementIDsInKey(primaryKeyID);
			if (primaryKeyElements.size() != 1) {
				continue;
			}
			if(primaryKeyElements.contains(leftElement.getElementID())) {
				isForeignKeyJoin = true;
				break;
			}
		}
		
		if (!isForeignKeyJoin) {
			
	        foreignKeys = metadata.getForeignKeysInGroup(leftGroupId);
	        primarykeys = metadata.getUniqueKeysInGroup(rightGroupId);
			for (Object foreignKeyId : foreignKeys) {
				Object primaryKeyID = metadata.getPrimaryKeyIDForForeignKeyID(foreignKeyId);
				if (!primarykeys.contains(primaryKeyID)) {
					continue;
				}
				Collection primaryKeyElements = metadata.getElementIDsInKey(primaryKeyID);
				if (primaryKeyElements.size() != 1) {
					continue;
				}
				if(primaryKeyElements.contains(rightElement.getElementID())) {
					return true;
				}
			}
		}
		
        return isForeignKeyJoin;
    }
    
    /**
     * Collects the groups referenced by the nodes above the given node.
     * @param current
     * @param metadata
     * @param capFinder
     * @return
     * @throws QueryPlannerException
     * @throws QueryMetadataException
     * @throws BrabeLiaComponentException
     */
    static Set collectSourceGroups(PlanNode current, QueryMetadataInterface metadata, CapabilitiesFinder capFinder) throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {
    	// Starts above the given node, so the node's own criteria are not collected.
    	current = current.getParent();
    	Set<GroupSymbol> groups = new HashSet<GroupSymbol>();
    	while (current != null) {
            if (current.getType() == TypeId.SELECT) {
                Criteria crit = (Criteria) current.getProperty(Info.SELECT_CRITERIA);
                
                addGroups(ElementCollector.getElements(crit, true), groups); 
            } else if (current.getType() == TypeId.PROJECT) {
                List crit = (List) current.getProperty(Info.SELECT_COLUMNS);
                for (Object symbol : crit) addGroups(ElementCollector.getElements((SingleElementSymbol) symbol, true), groups); 
            } else if (current.getType() == TypeId.GROUP) {
                List crit = (List) current.getProperty(Info.GROUP_CLAUSE);
                for (Object symbol : crit) addGroups(ElementCollector.getElements((Expression) symbol, true), groups); 
            } else if (current.getType() == TypeId.JOIN) {
	            // A nested join whose children share a model contributes no groups; its predicates
	            // count only when the children do not share one.
	            Object modelID = getCommonModelID(current, metadata, capFinder, true);
	            if(modelID == null && current.getProperty(Info.JOIN_CRITERIA) != null) {
	                List joinCriteria = (List) current.getProperty(Info.JOIN_CRITERIA);
	                for (Iterator i = joinCriteria.iterator(); i.hasNext();) {
	                    Criteria predicate = (Criteria) i.next();
	                    GroupCollector.collectGroups(predicate, groups);
	                }
	            }
            }
        
    		current = current.getParent();
    	}
    	return groups;
    }

    /**
	 * @param elements
	 * @param groups
	 */
	static void addGroups(Collection elements, Set groups) {
		for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
			Object crit = iterator.next();
			// Entries that are not element symbols are skipped.
			if (crit instanceof ElementSymbol) {
				groups.add(((ElementSymbol)crit).getGroupSymbol());
			} 
		}
	}
    
    /**
     * Checks whether the join must not be raised because the dependent groups 
     * aren't completely covered by key relationships.
     * @param node
     * @param groups
     * @param joinPredicates
     * @param metadata
     * @return
     * @throws QueryMetadataException
     * @throws BrabeLiaComponentException
     */
    static boolean canRaiseJoin(PlanNode node, Collection groups, List joinPredicates, QueryMetadataInterface metadata) throws QueryMetadataException, BrabeLiaComponentException {
    	Collection coveredGroups = new HashSet();
    	Collection dependentGroups = new HashSet();
    	Iterator jpIter = joinPredicates.iterator();
    	while (jpIter.hasNext()) {
			Criteria joinCriteria = (Criteria)jpIter.next();
			if (joinCriteria instanceof CompareCriteria) {
				boolean trackGroups = false;
                CompareCriteria jp = (CompareCriteria)joinCriteria;
                // Both sides are cast to ElementSymbol, so every CompareCriteria reaching here must
                // compare two elements or a ClassCastException follows.
                ElementSymbol inner = (ElementSymbol)jp.getRightExpression();
                ElementSymbol outer = (ElementSymbol)jp.getLeftExpression();
                
                GroupSymbol group1 = inner.getGroupSymbol();
                Object group1id = group1.getGroupID();
                GroupSymbol group2 = outer.getGroupSymbol();
                Object group2id = group2.getGroupID(); 
                //check for PK/FK relationship
                Collection fks = metadata.getForeignKeysInGroup(group1.getGroupID());
                
                // Looks in the right-hand (inner) group for a foreign key that references a
                // single-column key in the left-hand (outer) group made of exactly the outer
                // element. A match marks the outer group covered and the inner group dependent.
                fk:for (Object fk : fks) {
					Object pk = metadata.getPrimaryKeyIDForForeignKeyID(fk);
					Collection pkElements = metadata.getElementIDsInKey(pk);
					if (pkElements.size() != 1 
							|| !metadata.getGroupIDForElementID(pkElements.iterator().next()).equals(group2id) 
							|| !pkElements.contains(outer.getElementID())) {
						continue;
					}
					trackGroups = true;
				    coveredGroups.add(group2id);
				    dependentGroups.add(group1id);
					dependentGroups.remove(group2id);
					break fk;
				} 
                
                // The reverse direction is tried only when the first finds no key, so one
                // predicate adds at most one covered and one dependent group.
                if (!trackGroups) {
                	fks = metadata.getForeignKeysInGroup(group2.getGroupID());
                	fk:for (Object fk : fks) {
    					Object pk = metadata.getPrimaryKeyIDForForeignKeyID(fk);
    					Collection pkElements = metadata.getElementIDsInKey(pk);
    					if (pkElements.size() != 1 
    							|| !metadata.getGroupIDForElementID(pkElements.iterator().next()).equals(group1id) 
    							|| !pkElements.contains(inner.getElementID())) {
    						continue;
    					}
    					trackGroups = true;
    					coveredGroups.add(group1id);
                        dependentGroups.add(group2id);
                        dependentGroups.remove(group1id);
                        break fk;
    				}
                }
                
                // Every join predicate must rest on such a key relationship. One plain equality,
                // or any criteria that is not a CompareCriteria, ends the check with true, which
                // means the join is not raised.
                if (!trackGroups) {
                	//we have an equality criteria without primary/foreign key involvement, we cannot possibly raise
                	return true;
                }
			} else {
				//the criteria is not a join predicate, we cannot raise
				return true;
			}	
		}
    	// The raise is blocked when any covered group is among the groups referenced above the
    	// join.
    	Iterator groupIter = groups.iterator();
    	while (groupIter.hasNext()) {
			GroupSymbol gs = (GroupSymbol)groupIter.next();
			if (coveredGroups.contains(gs.getGroupID())) {
				return true;
			}
		}
    	
		boolean expensiveDependent = false;
		boolean likelyCheap = false;
		// Scans the select nodes below for single-group criteria that compare an element to a
		// constant for equality on a one-column index. The scan stops at the first select node
		// holding more than one group.
		Iterator selectIter = PlanTreeUtil.findAllOfType(node, TypeId.SELECT).iterator();
		while (selectIter.hasNext()) {
			PlanNode selectNode = (PlanNode)selectIter.next();
			if (selectNode.getGroups().size() > 1) {
				break;
			}
			Criteria predicate = (Criteria) selectNode.getProperty(Info.SELECT_CRITERIA);
			if (predicate instanceof CompareCriteria) {
				CompareCriteria jp = (CompareCriteria)predicate;
				if (jp.getLeftExpression() instanceof ElementSymbol
						&& jp.getRightExpression() instanceof Constant
						&& jp.getOperator() == CompareCriteria.EQ) {
					GroupSymbol gs = (GroupSymbol)selectNode.getGroups().iterator().next();
					if (hasUniqueIndex((ElementSymbol)jp.getLeftExpression(), gs, metadata)) {
						if (dependentGroups.contains(gs.getGroupID())) {
							expensiveDependent = true;
						} else if (coveredGroups.contains(gs.getGroupID())) {
							likelyCheap = true;
						}
					}
				}
			}
		}
		// The raise is blocked only when such a lookup hits a dependent group and none hits a
		// covered group. For example, dependent A with a lookup and covered B without one returns
		// true.
		if (expensiveDependent && !likelyCheap) {
			return true;
		}
    	
    	return false;
    }
    
    private static boolean hasUniqueIndex(ElementSymbol e, GroupSymbol symbol, QueryMetadataInterface metadata) throws QueryMetadataException, BrabeLiaComponentException {
    	Collection indexIds = metadata.getIndexesInGroup(symbol.getGroupID());
    	Iterator indexIter = indexIds.iterator();
    	while (indexIter.hasNext()) {
    		Object indexId = indexIter.next();
			Collection indexElements = metadata.getElementIDsInIndex(indexId);
			// Only an index consisting of exactly this one element counts.
			if (indexElements.size() == 1 && indexElements.contains(e.getElementID())) {
				return true;
			}
		}
    	return false;
    }

    void mergeAccessNodes(PlanNode parent, Object modelID) {
        PlanNode leftNode = parent.getFirstChild();
        PlanNode rightNode = parent.getLastChild();

        PlanTreeUtil.replaceWithChildren(parent, leftNode);
        PlanTreeUtil.replaceWithChildren(parent, rightNode);
        PlanNode grandparent = parent.getParent();

        // Create new access node with both children fixed up - transfer pattern/options from either access
        PlanNode newAccessNode = NodeFactory.createNode(TypeId.ACCESS);
        newAccessNode.setProperty(Info.MODEL_ID, modelID);

        newAccessNode.addGroups(rightNode.getGroups());
        newAccessNode.addGroups(leftNode.getGroups());

        // Options and the access pattern come from the left child when present, with the right
        // child as the fallback.
        Object options = leftNode.getProperty(Info.ACCESS_OPTIONS);
        if (options != null) {
            newAccessNode.setProperty(Info.ACCESS_OPTIONS, options);
        } else {
            options = rightNode.getProperty(Info.ACCESS_OPTIONS);
            if (options != null) {
                newAccessNode.setProperty(Info.ACCESS_OPTIONS, options);
            }
        }

        Object pattern = leftNode.getProperty(Info.ACCESS_PATTERN);
        if (pattern != null) {
            newAccessNode.setProperty(Info.ACCESS_PATTERN, pattern);
        } else {
            pattern = rightNode.getProperty(Info.ACCESS_PATTERN);
            if (pattern != null) {
                newAccessNode.setProperty(Info.ACCESS_PATTERN, pattern);
            }
        }

        // Parent links are cleared before the old join is swapped for the new access node in the
        // grandparent.
        leftNode.setParent(null); rightNode.setParent(null);
        PlanTreeUtil.replaceChild(grandparent, parent, newAccessNode);
    }

    static Object getModelForNode(PlanNode node, final QueryMetadataInterface metadata) throws QueryMetadataException, BrabeLiaComponentException {
        Object modelID = node.getProperty(Info.MODEL_ID);
        // The model found is cached on the node, so later calls skip the metadata lookup.
        if(modelID == null) {
            // Without a cached model, the node must have at least one group or next() throws
            // NoSuchElementException. Only the first group is consulted.
            GroupSymbol gs = (GroupSymbol) node.getGroups().iterator().next();
            if (metadata.isVirtualGroup(gs.getGroupID())) {
                // Otherwise we can't do anything here.
                return null;
            }
            modelID = metadata.getModelID(gs.getGroupID());

            //we need a model id before we can continue
            if (modelID == null) {
            	return null;
            }
            // cache result in the node
            node.setProperty(Info.MODEL_ID, modelID);     
        }

        return modelID;
    }
    /**
     * Inserts a copy of the access node's structure above the access node when it has
     * no parent, or in its place when the parent is a source, dup removal, set operation, sort,
     * offset or limit node.
     *  
     * @param accessNode Access node to walk back from
     * @return the root of the plan
     */
    private PlanNode processNode(PlanNode root, PlanNode accessNode) {

        PlanNode parentNode = accessNode.getParent();

		// If access node has been raised to the top of the tree cap its children
        if (parentNode == null) {
            // An access node at the root gets the copy inserted above it, and the copy becomes the
            // new root.
            PlanNode copy = copyAccessNode(accessNode);
            PlanTreeUtil.appendChild(copy, accessNode);
            return copy;
        }

        switch (parentNode.getType()) {
            case TypeId.SOURCE:
            case TypeId.DUP_REMOVAL:
            case TypeId.SET_OPERATION:
            case TypeId.SORT:
            case TypeId.TUPLE_OFFSET:
            case TypeId.TUPLE_LIMIT:
                // Under parents of these types, the copy replaces the access node in the parent;
                // other parents are left as they are.
                PlanTreeUtil.replaceChild(parentNode,accessNode, copyAccessNode(accessNode));
                break;
            default:
                break;
        }
        return root;
    }
    
    /**
     * Given an Access node, walk down to the nearest project node below it and build
     * a new project node carrying its information.
     * @param accessNode Access node to copy info from
     * @return Node with information from the access node inserted
    */
    private PlanNode copyAccessNode(PlanNode accessNode) {
        // Walk down the left children to the first project node
        while (accessNode.getType() != TypeId.PROJECT) {
            // A project node must lie on the left spine below the access node. The parameter is
            // reused as the walking cursor.
            accessNode = accessNode.getFirstChild();
        }

		PlanNode newNode = NodeFactory.createNode(TypeId.PROJECT);
        
        List critList =(List)accessNode.getProperty(Info.SELECT_COLUMNS);
        List newNodeCriteriaList = null;
        
        // The new node takes the original criteria list and the existing node
        // gets a list of clones.
        int criteriaCount = critList.size();
        List clonedCriteriaList = new ArrayList(criteriaCount);
        for (int i = 0; i < criteriaCount; i++) {
            SingleElementSymbol nextCrit = (SingleElementSymbol)critList.get(i);
            clonedCriteriaList.add(nextCrit.clone());
        }
        // The new node takes the original criteria objects, and the existing node gets a clone of
        // each entry.
        newNodeCriteriaList = critList;
        
        // add the list to the new node
        newNode.setProperty(Info.SELECT_COLUMNS, newNodeCriteriaList);
        // add the clone back to the existing node
        accessNode.setProperty(Info.SELECT_COLUMNS, clonedCriteriaList);

        // Copy plan details
        Object planDetails = accessNode.getProperty(Info.DETAILS);
        newNode.setProperty(Info.DETAILS , planDetails);

        List preds = (List)accessNode.getProperty(Info.JOIN_PREDICATE_LIST);
        List types = (List) accessNode.getProperty(Info.JOIN_OPTIONS_LIST); 
        List sort = (List)accessNode.getProperty(Info.SORT);
        if(preds != null) {
            // The join options list is set only together with the predicate list.
            newNode.setProperty(Info.JOIN_PREDICATE_LIST, preds);
            newNode.setProperty(Info.JOIN_OPTIONS_LIST, types);
        }
        if (sort != null) {
            newNode.setProperty(Info.SORT, sort);
        }

        // find the aliases walking up to the access node
        List selectAlias = null;
        // Walks up from the project node and stops below the access node. The first non-null
        // aliases list wins, and the result may stay null.
        while(selectAlias == null && accessNode != null && accessNode.getType() != TypeId.ACCESS) {
            selectAlias = (List) accessNode.getProperty(Info.ALIASES);
            accessNode = accessNode.getParent();
        }
        newNode.setProperty(Info.ALIASES, selectAlias);
        // a column renamed for the source gets its name from the select list again
        for (int i = 0; selectAlias != null && i < selectAlias.size(); i++) {
            String name = ((SingleElementSymbol) selectAlias.get(i)).getShortName();
            if (!name.equals(((SingleElementSymbol) critList.get(i)).getShortName())) {
                critList.set(i, new AliasSymbol(name, (SingleElementSymbol) critList.get(i)));
            }
        }
        
        return newNode;
    }

	public String toString() {
		return "RaiseAccess"; //$NON-NLS-1$
	}
}

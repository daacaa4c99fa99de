package com.brabelia.query.planner.join;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryPlannerException;
import com.brabelia.common.util.Permutation;
import com.brabelia.core.util.Assertion;
import com.brabelia.query.execution.ExecutionPlugin;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.metadata.TempMetadataID;
import com.brabelia.query.optimizer.capabilities.CapabilitiesFinder;
import com.brabelia.query.planner.relational.OptimizerRule;
import com.brabelia.query.planner.relational.RuleStack;
import com.brabelia.query.optimizer.plan.join.JoinStrategy;
import com.brabelia.query.plannodes.NodeConstants.Info;
import com.brabelia.query.plannodes.PlanTreeUtil;
import com.brabelia.query.plannodes.NodeFactory;
import com.brabelia.query.plannodes.NodeTypes;
import com.brabelia.query.plannodes.PlanNode;
import com.brabelia.query.planner.rules.ModelSupportChecker;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.lang.CompoundCriteria;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.FromClause;
import com.brabelia.query.sql.lang.GroupReference;
import com.brabelia.query.sql.lang.SubqueryFromClause;
import com.brabelia.query.sql.lang.JoinType;
import com.brabelia.query.sql.lang.PredicateCriteria;
import com.brabelia.query.sql.lang.SelectItem;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.JoinPredicate;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.util.ExpressionCollector;
import com.brabelia.query.sql.util.GroupCollector;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.analysis.AnalysisRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;

public final class BreakMultiJoinRule implements OptimizerRule {

	public static final int MAX_EXHAUSTIVE_REGIONS = 7;
	/**
	 * Equals MAX_EXHAUSTIVE_REGIONS factorial. The exhaustive search therefore scores at most 5040
	 * orders, and the random search above that size tries the same number.
	 */
	public static final int PERMUTATION_LIMIT = 5040; // 7!

	@Override
	public PlanNode execute(
			PlanNode plan, QueryMetadataInterface metadata,
			CapabilitiesFinder capabilitiesFinder, RuleStack context,
			AnalysisRecord valContext, CommandContext commandContext)
			throws QueryPlannerException, QueryMetadataException,
			BrabeLiaComponentException {

		PlanNode topOfTree = findJoinNode(plan);
		
		// If no join need be done, just return
		if(topOfTree == null) {
		    return plan;
		}
        
        // Collect the optional groups, if any
        FromClause fromClause = (FromClause) topOfTree.getProperty(Info.FROM_CLAUSE);
        Set optionalGroups = new HashSet();
        collectOptionalGroups(fromClause, optionalGroups);

		List criteria = (List) topOfTree.getProperty(Info.JOIN_CRITERIA);
		
		if(topOfTree.getChildCount() == 2) {
		    // Two children: just set the join type in place
			List selectItems = fromClause.getClauses();
			JoinType joinType;
			if(selectItems.size() == 2) {
				if(criteria == null || criteria.size() <= 0) {
					// No join criteria - this is a cross join
				    joinType = JoinType.JOIN_CROSS;
				} else {
                    joinType = JoinType.JOIN_INNER;
				}
			} else {
			    // With two children but not two clauses, the first clause must be a join command.
			    // Its criteria list must not be null.
			    JoinPredicate jn = (JoinPredicate)selectItems.get(0);
			    
				joinType = jn.getJoinType();
				
				if (jn.getJoinCriteria().size() > 0) {
					// Transfer criteria to main branch
					if(criteria == null) {
						criteria = new ArrayList();
						// The new list is stored on the node, so the criteria added below belong
						// to the node's join criteria.
						topOfTree.setProperty(Info.JOIN_CRITERIA, criteria);
					}
					
					criteria.addAll(jn.getJoinCriteria());
				}
			}
			
            topOfTree.setProperty(Info.JOIN_TYPE, joinType);
            // With FROM_CLAUSE gone and two children, findJoinNode no longer selects this node.
            topOfTree.removeProperty(Info.FROM_CLAUSE);
            
		} else {
            // Keyed by the first group of each child. buildJoinTree finds children by
            // GroupReference group, so each such group must be the first group of its child. A
            // child with no groups fails here.
            Map groupToNode = mapChildrenByGroup(topOfTree);
			// Detach the children and remove the join node from its parent
			int children = topOfTree.getChildCount();
			// The count is taken first because each removal shrinks the child list. The children
			// are then reattached under the old parent by buildJoinTree.
			for(int i=0; i<children; i++) {
				topOfTree.removeChild(topOfTree.getFirstChild());
			}
			
			PlanNode parent = topOfTree.getParent();
			// The multi-child join node is discarded. Only the rebuilt binary join tree takes its
			// place.
			PlanTreeUtil.replaceWithChildren(parent, topOfTree);
	
			// 1.  Combine joins to build a tree of joins and partial joins
			// (the graph edges)
			// (leaf nodes are the actual sources)
			combineJoins(fromClause, criteria); 
	
			// 2a.  If only one edge left in the graph, we're done
			if(fromClause.getClauses().size() == 1) {
				// Apply the rest of the criteria
				SelectItem item = (SelectItem) fromClause.getClauses().get(0);
				if(criteria != null && criteria.size() > 0) {
					applyCriteria(item, criteria);		
				}
	
				// Build the new join tree
				buildJoinTree(item, parent, groupToNode);
	
			} else {
				// 2b. Otherwise, build a graph of the remaining sources and their join criteria
				JoinGraph graph = new JoinGraph();
				initGraph(fromClause, criteria, graph);
		
				// 3. Form the graph edges into "regions" which represent subgraphs that
				// can be joined at each model (these get joined to the graph as if they were a single node)
				List regions = formRegions(graph, metadata, capabilitiesFinder);
                
                // 3a. Verify that every region can be correlated
                for(Iterator regIter = regions.iterator(); regIter.hasNext();) {
                    // Every region needs a plan before step 4. verifyRegion is what sets it, so
                    // this loop must run first.
                    Region region = (Region)regIter.next();
                    verifyRegion(region, graph, fromClause);
                }

				// 4.  Build the join tree from the regions
				if(regions.size() == 1) {
				    // If only one region, use its plan
					Region region = (Region) regions.get(0);
					buildJoinTree(region.getPlan(), parent, groupToNode);

				} else if(regions.size() == 2) {
				    // If only two regions, chain them
					buildChain(parent, regions, graph, groupToNode);
					
                } else {
                    // Find which ordering scores best
					planRegions(regions, parent, graph, groupToNode, metadata, capabilitiesFinder);
                }
			}
		}

		// Removes this rule from the rule stack, and puts it back on top while another join node
		// (e.g. of another branch of a union) still needs it.
		context.remove(this);
		if(findJoinNode(plan) != null) {
		    context.push(this);
		}

		// Mark any join side covering only optional groups as optional
		if(!optionalGroups.isEmpty()) {
		    // Runs over the whole plan after the rebuild, because the optional sides belong to the
		    // new join nodes.
		    markJoinCovered(plan, optionalGroups); 
		}
		
		return plan;
	}
    
    /**
     * Depth-first, children in order. Returns the first join node that has more than two
     * children or still carries a FROM_CLAUSE, or null if there is none.
     */
    PlanNode findJoinNode(PlanNode root)
        throws QueryPlannerException, BrabeLiaComponentException {
        
        if(root.getType() == NodeTypes.TypeId.JOIN && (root.getChildren().size() > 2 || root.getProperty(Info.FROM_CLAUSE) != null)) {
            return root;
        }
        
        if(root.getChildCount() > 0) {
            for (PlanNode child : (List<PlanNode>) root.getChildren()) {
                PlanNode node = findJoinNode(child);
                if(node != null) {
                    return node;
                }   
            }
        }
        return null;
    }
    
    /** 
     * Build a map of the first group of each child node to that child node.
     */
    Map mapChildrenByGroup(PlanNode joinNode) {
        HashMap map = new HashMap();
        
        for (PlanNode child : (List<PlanNode>) joinNode.getChildren()) {
            map.put(child.getGroups().iterator().next(), child);
        }
        
        return map;
    }
    
    /**
     * Find which criteria which can be applied against this node and then apply them
     */
    void applyCriteria(SelectItem plan, List criteria) {
        // The criteria are copied, so the caller's list is left unchanged. Criteria not covered by
        // any join are not placed.
        LinkedList remainingCrit = new LinkedList(criteria);
        Map nodeGroupsMap = new HashMap();
        assignCriteria(plan, remainingCrit, nodeGroupsMap);
    }
    
    /**
     * Recurse the plan of SelectItems, record the groups below each item and move
     * any criteria covered by the groups of a join onto that join.
     * @param crit remaining criteria; moved criteria are removed
     */
    void assignCriteria(SelectItem clause, LinkedList crit, Map nodeGroupsMap) {
        // Post-order: both children are processed before this join, so each criterion settles on
        // the lowest join whose groups cover it. A criterion with no groups always counts as
        // covered and moves to the first join reached.
        Set groups = new HashSet();
        if(clause instanceof GroupReference) {
            groups.add(((GroupReference)clause).getGroup());
            nodeGroupsMap.put(clause, groups);

        } else if (clause instanceof SubqueryFromClause) {
            groups.add(((SubqueryFromClause)clause).getGroupSymbol());
            nodeGroupsMap.put(clause, groups);
            
        } else if(clause instanceof JoinPredicate) {
            JoinPredicate jn = (JoinPredicate) clause;
            
            assignCriteria(jn.getLeftClause(), crit, nodeGroupsMap);
            assignCriteria(jn.getRightClause(), crit, nodeGroupsMap);
            
            // Only left and right children are recorded, so the join's groups are the union of all
            // groups below it.
            groups.addAll((Set)nodeGroupsMap.get(jn.getLeftClause()));
            groups.addAll((Set)nodeGroupsMap.get(jn.getRightClause()));
            
            nodeGroupsMap.put(clause, groups);
            
            List joinCriteria = jn.getJoinCriteria();
            if(joinCriteria == null) {
                joinCriteria = new ArrayList();
                jn.setJoinCriteria(joinCriteria);
            }

            for (Iterator i = crit.iterator(); i.hasNext();) {
                Criteria criterion = (Criteria) i.next();
                
                // Check to see if groups now has all groups mentioned in the criteria
                boolean findGroups = true;
                Collection criteriaGroups = GroupCollector.getGroups(criterion);
                for (Iterator iter = criteriaGroups.iterator(); iter.hasNext();) {
                    Object element = iter.next();
                    if(!groups.contains(element)) {
                        findGroups = false;
                        break;
                    }
                }
                
                // If all groups found then move criteria to join
                if(findGroups) {
                    i.remove();
                    joinCriteria.add(criterion);
                }
            }            
        } 
    }
	
	
	/**
	 * Walk the tree of nodes and combine the results into unified trees
	 * @param criteria List of Criteria
	 */
	private void combineJoins(FromClause fromClause, List criteria) {
		// This modifies the from clause's own clause list in place.
		List selectItems = fromClause.getClauses();

		// No criteria or only one source branch - no option but to return now
		if(criteria == null || selectItems.size() < 2) {
			return;
		}
		
		// Determine if any source branches are made up of join commands 
		boolean branchesCombined = false;		
		List leaves = new ArrayList();
		for (Iterator i = selectItems.iterator(); i.hasNext();) {
			SelectItem subSelect = (SelectItem) i.next();
			
			// Find the groups this sub-tree represents
			leaves.add(GroupCollector.getGroups(subSelect, false));

			if(subSelect instanceof JoinPredicate) {
				branchesCombined = true;
			}
		}

		// Stop if no branches have been joined
		if(!branchesCombined) {
			// With no JoinPredicate clauses there is nothing to combine with, and the criteria are
			// left for the graph.
			return;
		}
		
		// Walk the criteria and try to map them to commands
		LinkedList remainingCriteria = new LinkedList(criteria);
		while(remainingCriteria.size() > 0) {
			Criteria testCrit = (Criteria) remainingCriteria.removeFirst();
			Collection criteriaElements = new HashSet(GroupCollector.getGroups(testCrit));
			int firstMatch = -1;
			int secondMatch = -1;

			// Determine which plan leaves the criteria covers
			for(int leafNum = 0; leafNum < leaves.size(); leafNum++) {
				// Each leaf is counted at most once, even if the criterion names several of its
				// groups. The scan stops at the second leaf matched, so criteria over three or
				// more leaves join only the first two.
				Collection leafElements = (Collection) leaves.get(leafNum);
				Iterator ceIter = criteriaElements.iterator();
				while(ceIter.hasNext()) {
					Object ce = ceIter.next();
					if(leafElements.contains(ce)) {
						if(firstMatch < 0) {
							firstMatch = leafNum;
						} else {
							secondMatch = leafNum;
						}
						break;
					}
				}
				
				if(secondMatch >= 0) {
					break;
				}
			}
			
			// If the criteria only covers one sub-plan, pass through to that plan 
			// otherwise modify join commands
			if(secondMatch < 0) {
				List criteriaList = new ArrayList();
				criteriaList.add(testCrit);
				
				// Apply criteria to plan node 
				applyCriteria( (SelectItem) selectItems.get(firstMatch), criteriaList);
				
			} else {
				// Join the first and second plans with the criteria.
				SelectItem rightPlan = (SelectItem) selectItems.remove(secondMatch);
				SelectItem leftPlan = (SelectItem) selectItems.remove(firstMatch);
				
				// Higher index first: secondMatch is always above firstMatch because the scan runs
				// upward, so removing it first leaves firstMatch pointing at the same entry.
				// leaves and selectItems stay index-aligned, and the merged group set goes to
				// index 0 like the new join.
				Collection leftLeaves = (Collection) leaves.remove(secondMatch);
				leftLeaves.addAll((Collection) leaves.remove(firstMatch));
				
				// Find any criteria that is completely covered by the leaves				
				List joinCriteria = new ArrayList();
				joinCriteria.add(testCrit);
				
				// Any other criterion whose groups all lie inside the merged pair joins on this
				// same new join, so it is not handled again.
				Iterator critIter = remainingCriteria.iterator();
				while(critIter.hasNext()) {
					Criteria crit = (Criteria) critIter.next();
					
					boolean allContained = leftLeaves.containsAll(new HashSet(GroupCollector.getGroups(crit)));
					
					if(allContained) {
						// Add to join
						critIter.remove();
						joinCriteria.add(crit);
					}
				}
				
				// Create new join plan
				JoinPredicate join = new JoinPredicate(leftPlan, rightPlan, JoinType.JOIN_INNER, joinCriteria);
				// The new join is put back as a single clause. Later criteria can then match it as
				// one leaf and be joined to further clauses.
				selectItems.add(0, join);
				leaves.add(0, leftLeaves);
			}
		}
		
		// Every criterion has now been moved onto a clause or join, so the caller's list is
		// emptied.
		criteria.clear();

	}
	
	/**
	 * Each GroupReference must map to a detached child node in groupToNode. Each join command
	 * becomes a new join node with its type, criteria and optional flag.
	 */
	void buildJoinTree(SelectItem plan, PlanNode parent, Map groupToNode)
		throws QueryPlannerException, QueryMetadataException, BrabeLiaComponentException {

		if(plan instanceof GroupReference) {
			// Base case - connect the node of the group as child and return
			PlanNode childNode = (PlanNode)groupToNode.get(((GroupReference)plan).getGroup());
			
			parent.addLastChild(childNode);
			childNode.setParent(parent);
			
		} else {
			// Determine join type
			JoinPredicate jn = (JoinPredicate) plan;
			
			PlanNode joinNode = NodeFactory.createNode(NodeTypes.TypeId.JOIN);
			joinNode.setProperty(Info.JOIN_TYPE, jn.getJoinType());
			joinNode.setProperty(Info.JOIN_STRATEGY, JoinStrategy.DEFAULT);
            joinNode.setProperty(Info.JOIN_CRITERIA, jn.getJoinCriteria());
            copyOptionalFlag(plan, joinNode);

			parent.addLastChild(joinNode);
			joinNode.setParent(parent);
			
			// Connect both branches
			SelectItem[] subPlans = new SelectItem[] { jn.getLeftClause(), jn.getRightClause() };
			
			for(int i=0; i<2; i++) {
				if(subPlans[i] instanceof GroupReference) {
					PlanNode childNode = (PlanNode)groupToNode.get(((GroupReference)subPlans[i]).getGroup());
					Assertion.isNotNull(childNode);
					
					joinNode.addLastChild(childNode);
					childNode.setParent(joinNode);

				} else {
					buildJoinTree(subPlans[i], joinNode, groupToNode);
				}
				
				// Set groups
				Iterator clIter = joinNode.getChildren().iterator();
				while(clIter.hasNext()) {
					PlanNode childNode = (PlanNode) clIter.next();
					// A join node's groups are the union of its children's groups.
					joinNode.addGroups(childNode.getGroups());
				}
			}
		}
	}
	
	/**
	 * Build graph that will have its edges combined to form disconnected regions
	 * @throws QueryPlannerException
	 */
	void initGraph(FromClause fromClause, List criteria, JoinGraph graph)
		throws QueryPlannerException {

		// Add the groups as vertices
		graph.addGroups(fromClause.getGroups());
	
		// Build graph edges from criteria
		if(criteria != null) {
			Iterator iter = criteria.iterator();
			while(iter.hasNext()) {
				Criteria crit = (Criteria) iter.next();

				// A criterion over fewer than two groups creates no edge. Edges from these
				// top-level criteria default to inner.
				GroupSymbol[] joinGroups = getJoinGroups(crit);
				if(joinGroups != null) {
					graph.addJoinCriteria(joinGroups[0], joinGroups[1], crit, null);				
				}
			}
		}
		
		// Build graph edges from plan symbols
		Iterator iter = fromClause.getClauses().iterator();
		while(iter.hasNext()) {
			SelectItem symbol = (SelectItem) iter.next();
			if ( symbol instanceof JoinPredicate ){
				addJoinEdges( (JoinPredicate) symbol, graph );
			}
		}							
	}
    
	/** 
	 * Add the join criteria to the graph and recurse into child plan symbols if they are JoinPredicates.
	 * @throws QueryPlannerException
	 */
	void addJoinEdges( JoinPredicate jp, JoinGraph graph ) throws QueryPlannerException {
        // Build graph edges from criteria
        List criteria = jp.getJoinCriteria();
        if(criteria != null) {
            Iterator iter = criteria.iterator();
            while(iter.hasNext()) {
                Criteria crit = (Criteria) iter.next();

                GroupSymbol[] joinGroups = getJoinGroups(crit);
                if(joinGroups != null) {
                    // Edges from nested join commands carry that command's join type, so they can
                    // conflict with inner edges on the same pair.
                    graph.addJoinCriteria(joinGroups[0], joinGroups[1], crit, jp.getJoinType());
                }
            }
        }         
        if (jp.getLeftClause() instanceof JoinPredicate) {
        	addJoinEdges( (JoinPredicate) jp.getLeftClause() , graph );
        }
        if (jp.getRightClause() instanceof JoinPredicate) {
        	addJoinEdges( (JoinPredicate) jp.getRightClause() , graph );
        }	    
	}
	
	/**
	 * Form the graph into a list of disconnected regions that can be joined as
	 * if they were a single node in the graph
	 */
	List formRegions(JoinGraph graph, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
    throws QueryMetadataException, BrabeLiaComponentException {
		LinkedList groups = new LinkedList(graph.getGroups());
		List regions = new ArrayList();
		
		// Create single-group regions; groups left in the list are combined by model below
		for (Iterator i = groups.iterator(); i.hasNext();) {
            GroupSymbol group = (GroupSymbol)i.next();

            // Only physical groups whose model has capabilities and neither dependent nor key-only joins
            // stay in the list for merging. Every other group becomes a region of its own.
            // Temporary and virtual groups get no model id and are modelless.
            if(!(group.getMetadataID() instanceof TempMetadataID) && !metadata.isVirtualGroup(group.getMetadataID())) {        
                Object modelID = metadata.getModelID(group.getMetadataID());

                if(ModelSupportChecker.supportsAccess(modelID, metadata, capFinder) && !metadata.modelSupports(modelID, QueryMetadataInterface.MODEL_DEPENDENT_JOIN) && !metadata.modelSupports(modelID, QueryMetadataInterface.MODEL_KEY_JOINS_ONLY)) {
                    continue;
                }

                Region region = new Region();
                region.addGroup(group);
                region.setModelId(modelID);
                regions.add(region);
                i.remove();
                continue;
            }
            
            // Create region
    		Region region = new Region();
    		region.addGroup(group);
    		regions.add(region);
    		i.remove();
        }

		// Iterate through all joinable groups
		while(groups.size() > 0) {
			GroupSymbol group = (GroupSymbol) groups.removeFirst();
			
			// Create new region
			Region region = new Region();
			region.addGroup(group);
			regions.add(region);
			Object modelID = metadata.getModelID(group.getMetadataID());
			region.setModelId(modelID);
			
			// Loop through adding groups until the region size remains the same
			int lastSize = 0;
			// Repeated passes until a pass adds nothing, because a group may connect only through
			// another group added later in the same pass.
			while(region.getGroups().size() != lastSize) {
				lastSize = region.getGroups().size();
				Iterator iter = groups.iterator();
				while(iter.hasNext()) {
					GroupSymbol nextGroup = (GroupSymbol) iter.next();
					
					// Only examine groups from this model
					if(!metadata.getModelID(nextGroup.getMetadataID()).equals(modelID)) {
						continue;
					}
											
					// A group already in the region is only added again for self join capable sources
					if(!containsGroup(region.getGroups(), nextGroup) || ModelSupportChecker.supportsIdentity(modelID, metadata, capFinder)) {

						// Find how many edges connect
						boolean edgesFound = false;
						boolean splitEdge = false;
						Iterator rgIter = region.getGroups().iterator();
						while(rgIter.hasNext()) {
						    GroupSymbol rgGroup = (GroupSymbol) rgIter.next();
						    
						    // Find any edges between the group under consideration and any group in the region
						    List critList = new ArrayList(2);
						    JoinType joinType = graph.getPairJoinType(rgGroup, nextGroup, critList);

						    // Don't consider cross joins as edges
						    if(joinType.equals(JoinType.JOIN_CROSS) || critList == null || critList.size() == 0) {
						        continue;
						    }

						    boolean valid = false;
                            if (joinType.equals(JoinType.JOIN_INNER)) {
                                valid = true;
                            } else {
                                valid = ModelSupportChecker.supportsJoin(modelID, joinType, metadata, capFinder);
                            }
                            
						    boolean compositeCrit = false;
						    for(Iterator i = critList.iterator(); i.hasNext();) {
						        Criteria crit = (Criteria)i.next();
						        Collection eleList = ExpressionCollector.getExpressions(crit, false);
	                            if(eleList.size() > 0) {
	                                compositeCrit = true;
	                                break;
	                            }
						    }
						    
						    // If not valid then mark as split
						    if(!valid || (compositeCrit && !ModelSupportChecker.supportsJoinCriteria(modelID, critList, metadata, capFinder))) {
						        // A single unsupported edge rejects the group, even if other edges
						        // to the region are fine.
						        splitEdge = true;
						        break;
						    } 
						    
						    // Otherwise, mark as edge
					        edgesFound = true;
						}
						
                        // The group needs at least one non-cross edge to the region. Groups never
                        // joined stay for a later region of the same model.
                        if(edgesFound && !splitEdge) {
                            region.addGroup(nextGroup);
                            iter.remove();
                        }						
					}
				}
			}			
		}
		
		return regions;
	}
	
	/**
	 * Find whether a set of groups contains a group with the same metadata ID
	 */
	boolean containsGroup(Set regionGroups, GroupSymbol nextGroup) {
		// Compared by metadata ID, not by symbol, so different aliases of the same group match.
		Iterator rgIter = regionGroups.iterator();
		while(rgIter.hasNext()) {
			GroupSymbol rGroup = (GroupSymbol) rgIter.next();
			
			if(rGroup.getMetadataID().equals(nextGroup.getMetadataID())) {
				return true;
			}			
		}
		return false;
	}

	/**
	 * Gets the first two groups of a criteria
	 * @return array of join groups, or null if there are fewer than two
	 */
	GroupSymbol[] getJoinGroups(Criteria criterion) {
        // Takes the first two groups in collection order. A criterion over three or more groups
        // yields an edge between only those two.
        GroupSymbol[] groups = new GroupSymbol[2];
        
        Iterator iter = GroupCollector.getGroups(criterion).iterator();
        if(iter.hasNext()) {
            groups[0] = (GroupSymbol) iter.next();
            if(iter.hasNext()) {
                groups[1] = (GroupSymbol) iter.next();
            } else {
                return null;
            }
        } else {
            return null;
        }
        
        return groups;
	}
	
	/** 
	 * Verify that the node graph for this region is correct.  It tries each group as
	 * the start of a path through the region, then tries to build the plan for the correlation.
	 * @throws QueryPlannerException
	 */
	void verifyRegion(Region region, JoinGraph graph, FromClause fromClause) throws QueryPlannerException {
	    // Try each starting vertex - if any succeeds then it is ok
	    int regionSize = region.getGroups().size();
	    boolean failed = true;
	    
	    ArrayList hamiltonianPath = null;
	    
	    // Tries each rotation of one fixed order. For example, with 3 groups and start 1, the
	    // groups are joined in the order 1, 2, 0.
	    for(int start=0; start < region.getGroups().size(); start++) {
	        region.clearPlan();
	        
	        hamiltonianPath = new ArrayList(region.getGroups());
	        GroupSymbol startSymbol = (GroupSymbol) hamiltonianPath.get(start);
	        
	        // Must start with a GroupReference plan base
	        region.appendGroup(startSymbol, null, null);
	    
	        // Walk the groups and join each onto the plan
	        failed = false;
	        try {
	            Set subRegion = new HashSet();
	            subRegion.add(startSymbol);
	            for (int currentItem = (start+1) % regionSize; currentItem != start; currentItem = (currentItem+1) % regionSize){
	                GroupSymbol element = (GroupSymbol) hamiltonianPath.get(currentItem);
	                
	                Set nextSubRegion = new HashSet();
	                List criterion = new ArrayList();
	                nextSubRegion.add(element);
	                
	                // Throws if the new group reaches the joined groups through edges of different
	                // join types. That start is then abandoned.
	                JoinType joinType  = graph.getJoinType(subRegion, nextSubRegion, criterion);
	                region.appendGroup(element, joinType, criterion);	                
	                subRegion.add(element);
	            }
	        } catch (QueryPlannerException e) {
	            // Failed this run, next
	            failed = true;
	            continue;
	        }
			if (!failed) {
			    break;
			}
	    }
	    
		// If all paths failed, try building the plan from the from clause
		if(failed) {
		    // Runs only if every rotation failed, or the region has no groups. A single group
		    // never fails, because the loop body is skipped and the plan is that group alone.
		    if (buildRegionPlan(region, graph, fromClause)) {
		        throw new QueryPlannerException(ExecutionPlugin.Util.getString("RuleBreakMultiJoin.Unable_find_join_plan")); //$NON-NLS-1$
		    }
		}
	}
	
	/**
	 * Returns true on failure, the opposite of what the name suggests. The region's plan is set
	 * only on success.
	 */
	boolean buildRegionPlan(Region region, JoinGraph graph, FromClause fromClause) {
	    boolean failed = false;
	    
	    // Create a working clause list to remove the non-applicable clauses from
	    List clauseList = ((FromClause)fromClause.clone()).getClauses();
	    
	    // Keeps only clauses that touch the region. The pruning below then drops their groups
	    // outside it.
	    List<SelectItem> items = new ArrayList<SelectItem>(clauseList.size());
        for (SelectItem item : (List<SelectItem>)clauseList) {
            if (overlapsGroups(item, region.getGroups())) {
                items.add(item); 
            }
        }
        
        ListIterator lit = items.listIterator();
        while (lit.hasNext()) {
            SelectItem item = (SelectItem)lit.next();
            SelectItem newItem = pruneClauses(item, region.getGroups());
            if (newItem == null) {
                lit.remove();
            } else {
                lit.set(newItem);
            }
        }
        
	    SelectItem plan = null;
	    
	    // Join the remaining clauses one after another
	    if (items.size() > 0) {
	        Iterator iter = items.iterator();
	        plan = (SelectItem)iter.next();
	        
	        Set groups = new HashSet();
	        plan.collectGroups(groups);
	        
            while (iter.hasNext()) {
                SelectItem right = (SelectItem)iter.next();
                Set rightGroups = new HashSet();
                right.collectGroups(rightGroups);

                List crits = new ArrayList();
                JoinType joinType;
                try {
                    // Remaining clauses are joined left-deep in clause order. Any join-type
                    // conflict fails the whole plan.
                    joinType = graph.getJoinType(groups, rightGroups, crits);
                } catch (QueryPlannerException e) {
                    failed = true;
                    break;
                }
                plan = new JoinPredicate(plan, right, joinType, crits);
                groups.addAll(rightGroups);
            }
	    } else {
	        // No clause touches the region, so no plan can be built.
	        failed = true;
	    }
	    
	    if (!failed) {
	        region.setPlan(plan);
	    }

	    return failed;
	}
	
	
	/**
     * Whether the plan references any of the groups
     */
    boolean overlapsGroups(SelectItem plan, Collection groups) {
        Set planGroups = new HashSet();
        plan.collectGroups(planGroups);
        planGroups.retainAll(groups);
        return planGroups.size() > 0;
    }
    
    /**
	 * Prune the parts of the plan whose groups are not in the given set
     */
    SelectItem pruneClauses(SelectItem plan, Set regionGroups) {
        // Returns null when nothing remains. A join with one pruned side collapses to the other
        // side. With both sides kept, the same join object is modified in place.
        if (plan instanceof GroupReference) {
            GroupReference group = (GroupReference)plan;
            if (!regionGroups.contains(group.getGroup())) {
                return null;
            }
        } else if (plan instanceof SubqueryFromClause) {
            SubqueryFromClause subquery = (SubqueryFromClause)plan;
            if (!regionGroups.contains(subquery.getGroupSymbol())) {
                return null;
            }
        } else {
            JoinPredicate join = (JoinPredicate)plan;
            SelectItem left = pruneClauses(join.getLeftClause(), regionGroups);
            SelectItem right = pruneClauses(join.getRightClause(), regionGroups);
            if (left == null) {
                return right;
            }
            if (right == null) {
                return left;
            }
            join.setLeftClause(left);
            join.setRightClause(right);
            return join;
        }
        
        return plan;
    }

    /**
	 * Build a left-deep chain of join nodes out of the regions in the given order
	 * @throws QueryPlannerException
	 */
	void buildChain(PlanNode parent, 
			List regions, 
			JoinGraph graph, 
			Map groupToNode)
			throws QueryPlannerException,
			QueryMetadataException,
			BrabeLiaComponentException {
		
		// Requires at least two regions: the first pass consumes two. For example, regions A, B, C
		// give join(join(A, B), C).
		Iterator iter = regions.iterator();
		PlanNode node = null;
		while(iter.hasNext()) {
			PlanNode newNode = NodeFactory.createNode(NodeTypes.TypeId.JOIN);
			if(node == null) {
				Region region = (Region) iter.next();
				buildJoinTree(region.getPlan(), newNode, groupToNode);	
			} else {
				newNode.addLastChild(node);
				node.setParent(newNode);
			}

			Region region = (Region) iter.next();
			buildJoinTree(region.getPlan(), newNode, groupToNode);
		
			// Set groups
			Set leftGroups = newNode.getFirstChild().getGroups();
			Set rightGroups = newNode.getLastChild().getGroups();
			
			newNode.addGroups(leftGroups);
			newNode.addGroups(rightGroups);
			
			List criteria = new ArrayList();
			JoinType jt = graph.getJoinType(leftGroups, rightGroups, criteria);

			// If no criteria was found, this is a cross join
			if(criteria.size() == 0) {
				// Without criteria the node is a cross join, whatever type getJoinType returned.
				newNode.setProperty(Info.JOIN_TYPE, JoinType.JOIN_CROSS);
			} else {
				newNode.setProperty(Info.JOIN_CRITERIA, criteria);
				newNode.setProperty(Info.JOIN_TYPE, jt);
			}
			newNode.setProperty(Info.JOIN_STRATEGY, JoinStrategy.DEFAULT);
				
			node = newNode;
		}
		
		parent.addLastChild(node);
		node.setParent(parent);
	}
	
	/**
	 * Plan across multiple regions and apply capabilities
	 * @throws QueryPlannerException
	 * @throws QueryMetadataException
	 * @throws BrabeLiaComponentException
	 */
	void planRegions(List regions, 
			PlanNode parent, 
			JoinGraph graph, 
			Map groupToNode, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
			throws QueryPlannerException,
			QueryMetadataException,
			BrabeLiaComponentException {
		
		// For the regions that can be joined after merging, merge all the ones
		// that can and check again
		if(hasJoinCapableModel(regions, metadata)) {			
			// A scratch parent that is linked to the real parent but not added as its child. It is
			// used only to find the planned groups.
			PlanNode tempParent = new PlanNode();
			tempParent.setParent(parent);
			
			// Merge some regions - if can be planned in one pass, do full plan
			regions = mergeRegions(regions, RegionPlanner.findPlannedGroups(tempParent, metadata, capFinder), parent, graph, metadata);
	
			// Merging can reduce the regions to one or two. Otherwise the merged list replaces the
			// original for cost ordering.
			if(regions.size() == 1) {
                // If only one region, use its plan
			    Region region = (Region) regions.get(0);
                buildJoinTree(region.getPlan(), parent, groupToNode);
            
                return;
    		    
    		} else if(regions.size() == 2) {
                // If only two regions, then can just build sequentially
    		    buildChain(parent, regions, graph, groupToNode);
    		    
    			return;
    		}
		}
		
		// Find cost estimates for each region
		Map regionEstimates = aggregateStats(regions, estimateStats(groupToNode));

		// Depending on how many regions there are, use different algorithms
		Object[] regionArray = null;

		// Beyond 7 regions the permutation count exceeds 5040, so random sampling replaces
		// enumeration.
		if (regions.size() > MAX_EXHAUSTIVE_REGIONS) {
		    regionArray = findBestOrderRandom(regions, graph, regionEstimates);    
		} else {
		    regionArray = findBestOrderExhaustive(regions, graph, regionEstimates);
		}
		
		// If none was found, just bail
		if(regionArray == null) {
			// Reached when every order was invalid, including orders with cross joins.
			throw new QueryPlannerException(ExecutionPlugin.Util.getString("ERR.015.004.0014")); //$NON-NLS-1$
		}
		
		// Otherwise, build a new left deep tree
		buildChain(parent, Arrays.asList(regionArray), graph, groupToNode);	
	}
	

    /** 
     * Whether any region has a model that joins only along its keys
     * @throws BrabeLiaComponentException 
     */
    static boolean hasJoinCapableModel(List regions, QueryMetadataInterface metadata)
        throws QueryMetadataException, BrabeLiaComponentException {
        // Modelless regions never count as join capable.
        for (Iterator i = regions.iterator(); i.hasNext();) {
            Region region = (Region)i.next();
            if (!region.isModelless() && metadata.modelSupports(region.getModelId(), QueryMetadataInterface.MODEL_KEY_JOINS_ONLY)) {
                return true;
            }
        }
        return false;
    }

    /**
	 * Return list of regions that are mergable together.
	 * @param parentNode separate parent node for copied nodes to be added to
	 */
	static List mergeRegions(List regions, Collection plannedRegions, PlanNode parentNode, JoinGraph graph, QueryMetadataInterface metadata)
    throws QueryMetadataException, BrabeLiaComponentException {
		ArrayList remainingRegions = new ArrayList(regions.size());
		
		RegionGraph realGraph = new RegionGraph(regions, plannedRegions, graph, parentNode, metadata);

		mergeGraph(realGraph, remainingRegions);
		
		return remainingRegions;
	}
	
	static void mergeGraph(RegionGraph realGraph, List remainingRegions) {
		// Remove the vertices that do not support joins
		realGraph.removeUnsupportedVertices(remainingRegions);

		// Remove all non-key join edges
		Iterator edgeIter = realGraph.pendingEdges.iterator();
		while(edgeIter.hasNext()) {
			JoinEdge edge = (JoinEdge) edgeIter.next();
			
			edge.getSource().removeEdge(edge);
			edge.getTarget().removeEdge(edge);
            // The edge is detached from both vertices before removeEdge runs its cycle search, so
            // the edge itself is never found as a path between its own ends.
            realGraph.removeEdge(edge, true);
		}
	
		// Every edge removal marks both endpoints. Any vertex that loses an edge therefore loses
		// all its in-edges here as well. Each cut changes the collections, so the scan restarts
		// from the beginning.
		scan: while(true) {
			Iterator iter = realGraph.vertices.iterator();
			
			// Find a marked vertex that still has in edges
			while(iter.hasNext()) {
				JoinVertex vertex = (JoinVertex) iter.next();
				if (vertex.isMarked() && !vertex.getInEdges().isEmpty()) {
	                // Disconnect the vertex and treat as item in list region list
					// Note this consequently breaks cycles
					while (!vertex.getInEdges().isEmpty()) {
                        JoinEdge edge = (JoinEdge)vertex.getInEdges().iterator().next();
                        edge.getSource().removeEdge(edge);
                        edge.getTarget().removeEdge(edge);
                        realGraph.removeEdge(edge, true);
                    }      
					continue scan;
				} 
			}
			
			// See if any cycles need to be broken
			iter = realGraph.cycles.iterator();
			if(iter.hasNext()) {
				// Pop off last pair and remove it
				Stack path = (Stack) iter.next();
				iter.remove();
				// A recorded path alternates vertex, edge, vertex, ending with the target vertex.
				// The first pop drops the target, and the second pop yields the last edge, which
				// is the one cut.
				path.pop();
				
				JoinEdge edge = (JoinEdge) path.pop();
				edge.getSource().removeEdge(edge);
				edge.getTarget().removeEdge(edge);
                // No new cycle search here: removing one edge of a cycle cannot create a new path.
                realGraph.removeEdge(edge, false);
				continue;
			}
			
			// Nothing more to do
			break;			
		}
		
		// Separate the remaining connected vertices into distinct regions
		realGraph.buildRegions(remainingRegions);		
	}
	
	/**
	 * Exhaustive search algorithm
	 */
	Object[] findBestOrderExhaustive(List regions, JoinGraph graph, Map regionEstimates) {
		// Orders with a cross join are kept apart and used only if no order without one was
		// scored. On ties the earlier order wins.
		int bestScore = -1;
		int bestMissedScore = -1;
		Object[] bestArray = null;
		Object[] bestMissedArray = null;
		CostFlags flags = new CostFlags();

		Permutation p = new Permutation(regions.toArray());

		Iterator iter = p.generate();
		while(iter.hasNext()) {
			Object[] testArray = (Object[]) iter.next();

			int newScore = scoreOrder(testArray, regionEstimates, graph, flags);
			if(newScore == -1) {
				continue;
			}

			// Keep track of orders missing a join							
			if(flags.missingJoinType) {
				if(newScore > bestMissedScore) {
					bestMissedArray = testArray;
					bestMissedScore = newScore;
				}
				
				continue;							
			}
								
			// Keep track of order with the best join score
			if(newScore > bestScore) {
				bestArray = testArray;
				bestScore = newScore;
			}
		}
		
		// Prefer orders without cross joins
		if (bestArray != null) { 
			return bestArray; 
		} 
		return bestMissedArray;
	}
	
	/**
	 * Random search for best order algorithm
	 */
	Object[] findBestOrderRandom(List regions, JoinGraph graph, Map regionEstimates) {

		// The seed comes from the group set, so a given set of groups always produces the same
		// sequence of orders and the same chosen plan.
		Random randomizer = new Random(graph.getGroups().hashCode());

		int regionSize = regions.size();
		
		// Generate the indexes
		Set indexes = new HashSet(regionSize);
		for(int i=0; i<regionSize; i++) {
			indexes.add(new Integer(i));
		}
		
		Object[] bestArray = null;
		int bestScore = -1;

		Object[] bestMissedArray = null;
		int bestMissedScore = -1;
		
		CostFlags flags = new CostFlags();
				
		// Try a fixed number of random orderings
		for(int i = 0; i < PERMUTATION_LIMIT; i++) {

			// Pick a random ordering of indexes            
			List newList = new ArrayList(regionSize);
			LinkedList indexCopy = new LinkedList(indexes);
			while(indexCopy.size() > 0) {
				// Each position draws uniformly from the indexes not yet used, so every region
				// appears exactly once in each order.
				int nextIndex = randomizer.nextInt(indexCopy.size());
				int value = ((Integer)indexCopy.get(nextIndex)).intValue();
				newList.add(regions.get(value));
				indexCopy.remove(nextIndex);
			}

			Object[] testArray = newList.toArray();
			
			int newScore = scoreOrder(testArray, regionEstimates, graph, flags);
			
			if ( newScore == -1 ) {
				continue;
			}
			
			// Keep track of orders missing a join							
			if(flags.missingJoinType) {
				if(newScore > bestMissedScore) {
					bestMissedArray = testArray;
					bestMissedScore = newScore;
				}
			} else {				
				// Keep track of order with the best join score
				if(newScore > bestScore) {
					bestArray = testArray;
					bestScore = newScore;
				}
			}
		}
		
		if (bestArray != null) { 
			return bestArray; 
		} 
		return bestMissedArray;
	}
	
	/**
	 * Score a permutation
	 * @return the score, or -1 if the order is invalid
	 */
	int scoreOrder(Object[] testArray, Map regionEstimates, JoinGraph graph, CostFlags flags) {
		boolean isInvalid = false;
		
		// Score the permutation
		flags.missingJoinType = false;
		int joinScore = 0;
		Set accumulated = new HashSet();
		for(int i=0; i<testArray.length; i++) {
			// Earlier positions are weighted by more passes, and the highest score wins. For
			// example, with 4 regions the first gets timesThrough 4 and the last gets 1, so
			// regions with many criteria tend to be placed first.
			int timesThrough = testArray.length - i;
			
			// Get the group node estimates
			Region region = (Region)testArray[i];
			SourceStats stats = (SourceStats) regionEstimates.get(region);
			joinScore += computeCost(stats, timesThrough);
			
			if(i > 0) {
				try {
					int jscore = joinCost(region, accumulated, graph, timesThrough, flags);
					// The flags object is shared by every order in one search. Until some order
					// with no cross join has been scored, cross-join orders still get a score.
					// After that, any order containing a cross join is rejected with -1.
					if (flags.firstPass || !flags.missingJoinType) {
						joinScore += jscore;
					} else { 
						// After the first pass, orders with a missing join are rejected
						return -1;
					}
				} catch (QueryPlannerException e) {
					// A join-type conflict in getJoinType makes the whole order unusable, not just
					// costly.
					isInvalid = true;
					break;
				}
			}
			accumulated.addAll(region.getGroups());
		}
		
		// Once a valid order without missing joins is found, end the first pass
		if (flags.firstPass && !flags.missingJoinType && !isInvalid) {
		    // The first valid order scored without a cross join ends the first pass for the rest of this
		    // search.
		    flags.firstPass = false;
		}
		
		// Make sure the join order was valid
		if(isInvalid) {
			return -1;
		}
		return joinScore;
	}
	
	/**
	 * Compute cost estimates for every leaf node
	 */
	Map estimateStats(Map groupNodes) {
		// Keyed by the same keys as groupToNode, so aggregateStats finds a region's stats only for
		// groups that are such keys.
		Map result = new HashMap();
		
		for (Iterator i = groupNodes.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            PlanNode node = (PlanNode)groupNodes.get(key);
            SourceStats stats = new SourceStats();
            collectStats(node, stats);
            result.put(key, stats);
        }
		
		return result;
	}
	
	void collectStats(PlanNode node, SourceStats stats) {
	    // Counts over the whole subtree. A select node with an AND CompoundCriteria
	    // counts each member criterion, and any other compound counts once.
	    switch(node.getType()) {
	        case NodeTypes.TypeId.JOIN:
	            List crits = (List) node.getProperty(Info.JOIN_CRITERIA);
	            if (crits != null) {
	                stats.joinCriteriaCount += crits.size();
	            }
	            break;
	        case NodeTypes.TypeId.SELECT:
	            Criteria crit = (Criteria) node.getProperty(Info.SELECT_CRITERIA);
	            if (crit instanceof PredicateCriteria) {
	                stats.criteriaCount++;
	            } else if (crit instanceof CompoundCriteria) {
	                CompoundCriteria cc = (CompoundCriteria)crit;
	                if (cc.getOperator() == CompoundCriteria.AND) {
	                    stats.criteriaCount += cc.getCriteria().size();
	                } else {
	                    stats.criteriaCount++;
	                }
	            }
	            break; 
	        case NodeTypes.TypeId.SOURCE:
	            stats.groupCount++;
	            break;
	                
	        default:
	            break;
	    }
	    List children = node.getChildren();
	    if (children.size() > 0) {
	        for (Iterator i = children.iterator(); i.hasNext();) {
                PlanNode child = (PlanNode)i.next();
                collectStats(child, stats);
            }
	    }
	}
	
	/**
	 * Aggregate estimates for each region
	 */
	Map aggregateStats(List regions, Map nodeEstimates) {
		Map result = new HashMap();
		
		// Initialize stats
		for (Iterator i = regions.iterator(); i.hasNext();) {
			Region region = (Region) i.next();
			SourceStats regionStats = new SourceStats();
			
			for (Iterator j = region.getGroups().iterator(); j.hasNext();) {
				GroupSymbol group = (GroupSymbol) j.next();
				SourceStats groupStats = (SourceStats) nodeEstimates.get(group);
				regionStats.add(groupStats);
			}
			
			// Region does not override equals or hashCode, so each region object is its own key.
			result.put(region, regionStats);
		}
		
		return result;
	}
	
	/**
	 * Compute cost for one region
	 */
	int computeCost(SourceStats stats, int timesThrough) {
		// For example, 2 filter criteria and 1 join criterion at timesThrough 3 give 2*3 + 1*3 =
		// 9.
		return (stats.criteriaCount * timesThrough) + (stats.joinCriteriaCount * timesThrough);
	}
	
	/**
	 * Calculate the join cost
	 */
	int joinCost(Region region, Set accumulated, JoinGraph graph, int timesThrough, CostFlags flags) throws QueryPlannerException {
		
		// Find the join type and join criteria
		Set rightSet = region.getGroups();
		List joinCriteria = new ArrayList();
		JoinType joinType = graph.getJoinType(accumulated, rightSet, joinCriteria);

		int jComplexity = joinCriteria.size();
				
		// For example, 2 criteria between the region and the groups already joined, at
		// timesThrough 3, give 6. A non-inner, non-cross join adds another 3, making 9.
		int score = (timesThrough * jComplexity);
					
		// Join types other than inner and cross add one more time through
		if(!joinType.equals(JoinType.JOIN_INNER) && !joinType.equals(JoinType.JOIN_CROSS)) {
			score += timesThrough;
		}
		
		if(joinType.equals(JoinType.JOIN_CROSS)) {
			flags.missingJoinType = true;
		}
		
		return score;
	}	
	
	public String toString() {
		return "BreakMultiJoin"; //$NON-NLS-1$
	}


	// =========================================================================
	// ========================== Inner classes ================================
	// =========================================================================

	static class Region {
		private Set groups = new HashSet();
		private Object modelId;
		/**
		 * Set only by verifyRegion, setPlan or appendGroup. addGroup never touches it, so groups
		 * and plan can differ until verified.
		 */
		private SelectItem plan ; 

		public Region() {}

		/**
		 * Each call joins the group to the right of the current plan, building a left-deep tree.
		 * The first call only seeds it.
		 */
		public void appendGroup(GroupSymbol group, JoinType joinType, List criteria) {
			if (plan == null) {
			    plan = new GroupReference(group);
			} else {
			    plan = new JoinPredicate(plan, new GroupReference(group), joinType, criteria);
			}
		}
		
		public void addGroup(GroupSymbol group) {
			groups.add(group);
		}
		
		public Set getGroups() {
			return groups;	
		}
								
		public Object getModelId() {
			return modelId;
		}
		
		public void setModelId(Object model) {
			this.modelId = model;
		}
		
		public boolean isModelless() {
			return this.modelId == null;
		}
		
		public SelectItem getPlan() {
			return this.plan;
		}
		
		public void clearPlan() {
		    this.plan = null;
		}
		
		public void setPlan(SelectItem selectItem) {
		    this.plan = selectItem;
		}
		
		public String toString() {
			return "Region(" + modelId + ": " + groups + ")";		 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	
	static class JoinGraph {
		private Map edges = new HashMap();
	
		public JoinGraph() {}
		
		/**
		 * Putting null resets any arcs already recorded for the group.
		 */
		public void addGroup(GroupSymbol group) {
			// The arc map is created lazily in addDirectedCriteria 
			edges.put(group, null);		
		}
		
		public void addGroups(Collection groups) { 
			for(Iterator i = groups.iterator(); i.hasNext();) {
				edges.put(i.next(), null);
			}		
		}

		public Set getGroups() {
			return edges.keySet();
		}
		
		/**
		 * Add the join to the graph in both directions
		 */
		public void addJoinCriteria(GroupSymbol leftGroup, GroupSymbol rightGroup, Criteria crit, JoinType joinType)
			throws QueryPlannerException {

			// Default to inner join if none was specified
			if(joinType == null) {
				joinType = JoinType.JOIN_INNER;			        
			}	

			// Add edge in both directions, the reverse one with the reversed join type
			addDirectedCriteria(leftGroup, rightGroup, crit, joinType);
			
			if(joinType != null) {
                joinType = joinType.getReverseType();
            }
			// The reverse arc stores the reversed type, so reading the pair in either direction
			// gives a consistent join.
			addDirectedCriteria(rightGroup, leftGroup, crit, joinType);
		}
		
		private void addDirectedCriteria(GroupSymbol leftGroup, GroupSymbol rightGroup, Criteria crit, JoinType joinType)
			throws QueryPlannerException {
			
			// Find outgoing edges or create
			Map arcs = (Map) edges.get(leftGroup);
			JoinTypeInfo joinTypeInfo = null;
			if(arcs == null) {
				arcs = new HashMap();
			} else {
				joinTypeInfo = (JoinTypeInfo) arcs.get(rightGroup);
			}
			
			// Create join type arc
			if(joinTypeInfo == null) {
				joinTypeInfo = new JoinTypeInfo();				
			}
			
			if(joinTypeInfo.joinType == null) {
				joinTypeInfo.joinType = joinType;
			} else if(!joinTypeInfo.joinType.equals(joinType)) {
				// A pair joined with one type may not later be given a different type. An inner
				// criterion on a pair already outer-joined throws here.
				throw new QueryPlannerException("ERR.015.004.0015", ExecutionPlugin.Util.getString("ERR.015.004.0015", new Object[] {leftGroup, rightGroup}));  //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// Add join criteria to arc
			if(crit != null) {
				if(joinTypeInfo.criteria == null) {
					joinTypeInfo.criteria = new ArrayList();
				}
				joinTypeInfo.criteria.add(crit);
			}
			arcs.put(rightGroup, joinTypeInfo);
			
			// Set in edge list
			edges.put(leftGroup, arcs);
		}

		/**
		 * All edges between the two sets must share one join type, or this throws. Criteria are
		 * appended to the caller's list, which is not cleared. Unconnected sets give a cross join
		 * with no criteria added.
		 */
		public JoinType getJoinType(Set setOne, Set setTwo, List criteriaHolder) throws QueryPlannerException {
			JoinType joinType = null;
			
			// Walk over all potential edges
			for(Iterator leftIter = setOne.iterator(); leftIter.hasNext();) {
				GroupSymbol left = (GroupSymbol) leftIter.next();
				
				// Get all neighbors that this node connects to
				Map neighbors = (Map) edges.get(left);
				if(neighbors == null) {
					continue;
				}
				
				// Determine if any of the right set is adjacent
				for(Iterator rightIter = setTwo.iterator(); rightIter.hasNext();) {
					GroupSymbol right = (GroupSymbol) rightIter.next();
					
					// Get the edge info
					JoinTypeInfo joinInfo = (JoinTypeInfo) neighbors.get(right);
						
					if(joinInfo != null) {
						if(joinType == null) {
							joinType = joinInfo.joinType;
						} else if (!joinInfo.joinType.equals(joinType)) {
							throw new QueryPlannerException(ExecutionPlugin.Util.getString("ERR.015.004.0016", new Object[] {setOne, setTwo}));   //$NON-NLS-1$
						}
						
						if (joinInfo.criteria != null) {
							criteriaHolder.addAll(joinInfo.criteria);
						}
					}
				}
			}		

			// If no connector is found then this will be a cross join
			if(joinType == null) {
				return JoinType.JOIN_CROSS;
			} 
			
			return joinType;
		}
		
		/**
         * Get the join type for the pair passed in.  If not present return cross join.
         */
        public JoinType getPairJoinType(GroupSymbol left, GroupSymbol right, List criteriaHolder) {
        	// Unlike getJoinType, this never throws. A pair with no arc is reported as a cross
        	// join.
        	JoinType joinType = null;
        	// Get all neighbors that this node connects to
			Map neighbors = (Map) edges.get(left);
			if(neighbors != null) {
			
				// Get the edge info
				JoinTypeInfo joinInfo = (JoinTypeInfo) neighbors.get(right);
					
				if(joinInfo != null) {
	        			joinType = joinInfo.joinType;
					
					if (joinInfo.criteria != null) {
						criteriaHolder.addAll(joinInfo.criteria);
					}
				}           
			}    
			
			// If no connector is found then this will be a cross join
			if(joinType == null) {
				return JoinType.JOIN_CROSS;
			}	
			return joinType;
        }

		/**
		 * Returns the graph's live key set when arcs exist, otherwise a new empty set.
		 */
		public Set getNeighbors(GroupSymbol group) {
			Map map = (Map) edges.get(group);
			if(map != null) {
				return map.keySet();
			}
			return new HashSet();
		}	
		
		public String toString() {
			return "JoinGraph: " + edges; //$NON-NLS-1$
		}
	}
	
	static class JoinTypeInfo {
		public JoinType joinType;
		public List criteria;
		
		public String toString() {
			return "JoinType<" + joinType + ": " + criteria + ">"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/** 
	 * Counts used for costing a region
	 */
	static class SourceStats {
		public int criteriaCount = 0;
		public int joinCriteriaCount = 0;
		public int groupCount = 0;
		
		public void add(SourceStats stats) {
			criteriaCount += stats.criteriaCount;
			joinCriteriaCount += stats.joinCriteriaCount;
			groupCount += stats.groupCount;
		}
		
		public String toString() {
			return "SourceStats<groups=" + groupCount + ", crit=" + criteriaCount +  //$NON-NLS-1$ //$NON-NLS-2$
				", joinCrit=" + joinCriteriaCount + ">"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	
	/**
	 * Graph of connected regions
	 */
	static class RegionGraph {
		private Collection vertices;
		private Collection edges;
		private Collection cycles;
		private Collection pendingEdges;
		private Collection unsupportedVertices;
		
		RegionGraph(
			        List regions, 
			        Collection plannedRegions, 
			        JoinGraph graph, 
			        PlanNode parentNode, 
			        QueryMetadataInterface metadata)
			        throws QueryMetadataException, BrabeLiaComponentException {

			// Cache the regions for lookup
			Map groupToRegions = mapGroupsToRegions(regions);
				
			// Build the graph of regions and their edges
			vertices = new ArrayList();
			edges = new ArrayList();
			cycles = new ArrayList();
			pendingEdges = new ArrayList();
			unsupportedVertices = new ArrayList();
				
			Set groupsVisited = new HashSet();
			for(Iterator vertexIter = regions.iterator(); vertexIter.hasNext();){
			    // For every region
				Region vertexRegion = (Region) vertexIter.next();
				for(Iterator groupIter = vertexRegion.getGroups().iterator(); groupIter.hasNext();) {
				    // For all the groups in the region
					GroupSymbol vertexGroup = (GroupSymbol) groupIter.next();		
					// Pairs are expanded only from the first of their two groups to be visited, so
					// each pair gets its edges once and not once per direction.
					groupsVisited.add(vertexGroup);
					
					// First, find or create vertex
					JoinVertex v = findVertex(vertexRegion);
					if(v == null) {
						v = new JoinVertex(vertexRegion);
						vertices.add(v);

						// Only the group that causes the vertex to be created is checked against
						// the planned groups.
						if(plannedRegions.contains(vertexGroup)) {
							v.mark(true);	
						}
						
						if(!metadata.modelSupports(vertexRegion.getModelId(), QueryMetadataInterface.MODEL_KEY_JOINS_ONLY)) {
							unsupportedVertices.add(v);
							v.unsupported = true;
						}
					}
									
					// Add any regions that this one touches
					Set neighbors = graph.getNeighbors(vertexGroup);
					for(Iterator neighborIter = neighbors.iterator(); neighborIter.hasNext();) {
						GroupSymbol neighborGroup = (GroupSymbol) neighborIter.next();
						
						// If we've already visited this group, then all edges have been set up in the graph
						if(groupsVisited.contains(neighborGroup)) {
							continue;
						}
						
						Region neighborRegion = (Region) groupToRegions.get(neighborGroup);
						
						JoinVertex neighborV = findVertex(neighborRegion);											
						if(neighborV == null) {
							neighborV = new JoinVertex(neighborRegion);
							vertices.add(neighborV);
							
							if(plannedRegions.contains(neighborGroup)) {
								neighborV.mark(true);																		
							}
							
							if(!metadata.modelSupports(neighborRegion.getModelId(), QueryMetadataInterface.MODEL_KEY_JOINS_ONLY)) {
								unsupportedVertices.add(neighborV);
								neighborV.unsupported = true;
							}							
						}

                        List criteria = new ArrayList();
                        JoinType joinType = graph.getPairJoinType(vertexGroup, neighborGroup, criteria);

                        // Add an edge in for each criterion
						Iterator critIter = criteria.iterator();
						while(critIter.hasNext()) {
							// Each criterion between the pair becomes its own edge, so two
							// criteria produce two parallel edges. The criteria must be
							// CompareCriteria.
							CompareCriteria criterion = (CompareCriteria) critIter.next();

							JoinEdge edge = new JoinEdge(v, neighborV, joinType, criterion, metadata);
							edges.add(edge);
							
							// Non-key edges are collected so mergeGraph can cut all of them before
							// looking at key edges.
							if(!edge.keyJoin) {
								pendingEdges.add(edge);
							} 
							
							edge.getSource().addOutEdge(edge);
							edge.getTarget().addInEdge(edge);
						}
					}
				}			
			}
		}

		RegionGraph() {
		    this.vertices  = new ArrayList();
            this.edges  = new ArrayList();
            this.cycles  = new ArrayList();
            this.pendingEdges  = new ArrayList();
            this.unsupportedVertices  = new ArrayList();
		}
		
		RegionGraph(Collection vertices, Collection edges, Collection cycles, Collection pendingEdges,
		    Collection unsupportedVertices) {
            this.vertices  = vertices;
            this.edges  = edges;
            this.cycles  = cycles;
            this.pendingEdges  = pendingEdges;
            this.unsupportedVertices  = unsupportedVertices;
        }
		
		private static Map mapGroupsToRegions(List regions) {
			Map result = new HashMap();
			for (Iterator i = regions.iterator(); i.hasNext();) {
				Region region = (Region) i.next();
				for (Iterator j = region.getGroups().iterator(); j.hasNext();) {
					GroupSymbol group = (GroupSymbol) j.next();
					result.put(group, region);
				}				
			}
			return result;
		}

		JoinVertex findVertex(Region r) {
			JoinVertex v = null;
			for(Iterator vi = vertices.iterator(); vi.hasNext();){
				JoinVertex testV = (JoinVertex) vi.next();
				if(testV.region == r) {
					v = testV;
				}
			}
			return v;
		}
		
		void removeUnsupportedVertices(List remainingRegions) {
			// Back out any vertices that have a capability violation
			for (Iterator i = unsupportedVertices.iterator(); i.hasNext();) {
                JoinVertex vertex = (JoinVertex)i.next();
                // detachEdges removes the edges only from the neighbouring vertices and marks
                // them. This vertex's own edge lists stay intact so the purges below can still use
                // them.
                i.remove();
                
                vertices.remove(vertex);
                // Detach all edges of the vertex
                vertex.detachEdges();
                pendingEdges.removeAll(vertex.outEdges);
                pendingEdges.removeAll(vertex.inEdges);
                edges.removeAll(vertex.outEdges);
                edges.removeAll(vertex.inEdges);

				// A region with a capability violation is kept unchanged as its own separate
				// region.
				remainingRegions.add(vertex.region);
            }
		}
		
		void removeEdge(JoinEdge edge, boolean findCycles) {
		    edges.remove(edge);
		    
		    // Find any cycles involving this edge and clean them up as well
            for (Iterator cycleIter = cycles.iterator(); cycleIter.hasNext();) {
                Stack cycle = (Stack)cycleIter.next();
                if (cycle.contains(edge)) {
                    cycleIter.remove();
                }
            }
            
			// Do a search to detect new cycles
            if (findCycles) {
                findCycles(edge.getSource(), edge.getTarget());
            }
		}
		
		/**
		 * Record every path from start to target as a cycle
		 */
		void findCycles(JoinVertex start, JoinVertex target) {
			// Path in stack last item in path
			Stack path = new Stack();
			path.push(start);

			Stack pendingSearch = new Stack();
			pendingSearch.push(path);
			
			while(!pendingSearch.isEmpty()) {
				// Pop last vertex in path
				Stack currentPath = (Stack) pendingSearch.pop();
				JoinVertex currentVertex = (JoinVertex) currentPath.peek();

				for (Iterator i = currentVertex.getEdges().iterator(); i.hasNext();) {
				    JoinEdge edge = (JoinEdge)i.next();
	                JoinVertex next = edge.getOpposite(currentVertex);
					if(next == target) {
						Stack finalPath = new Stack();
						finalPath.addAll(currentPath);
						finalPath.push(edge);
						finalPath.push(next);
						cycles.add(finalPath);
					} else if(!currentPath.contains(next)) {
						Stack nextPath = new Stack();
						nextPath.addAll(currentPath);
						nextPath.push(edge);
						nextPath.push(next);
						pendingSearch.push(nextPath);
					}
				}		
			}
		}
		
		void buildRegions(List remainingRegions) {
			// Separate all traversable paths into distinct regions
			// vertices will be cleaned up as they are traversed
			Collection vertexCopy = new ArrayList(vertices);
			
			while(!vertexCopy.isEmpty()) {
				Stack traversal = new Stack();
				
				JoinVertex startVertex = (JoinVertex) vertexCopy.iterator().next();
				traversal.push(startVertex);
				
				// Each merged vertex contributes only the first group of its region. Groups are
				// chained in traversal order, each joined by the edge that reached it, with that
				// edge's type and single criterion.
				GroupSymbol firstGroup = (GroupSymbol) startVertex.region.groups.iterator().next();
				
				Region r = new Region();
				remainingRegions.add(r);
				r.addGroup(firstGroup);
				r.appendGroup(firstGroup, null, null);
				r.setModelId(startVertex.region.getModelId());
				
				while(!traversal.isEmpty()) {
					JoinVertex currentVertex = (JoinVertex) traversal.pop();
					vertexCopy.remove(currentVertex);
										
					for (Iterator i = currentVertex.getEdges().iterator(); i.hasNext();) {
                        JoinEdge edge = (JoinEdge)i.next();
                        JoinVertex otherVertex = edge.getOpposite(currentVertex);
                        // The vertex is still in the copy only if it has not been popped yet. The
                        // outer loop starts a new region for each vertex not reached.
                        if(vertexCopy.contains(otherVertex)) {
                            traversal.push(otherVertex);
                                                    
                            List criteria = new ArrayList(1);
                            criteria.add(edge.criterion);
                        
                            GroupSymbol group = (GroupSymbol) otherVertex.region.getGroups().iterator().next();
                            JoinType joinType = edge.joinType;
                            r.addGroup(group);
                            r.appendGroup(group, joinType, criteria);
                        }
                    }
				}
			}			
		}
		
		/** 
		 * @return Returns the cycles.
		 */
		Collection getCycles() {
			return cycles;
		}
		/** 
		 * @return Returns the edges.
		 */
		Collection getEdges() {
			return edges;
		}
		/** 
		 * @return Returns the pendingEdges.
		 */
		Collection getPendingEdges() {
			return pendingEdges;
		}
		/** 
		 * @return Returns the unsupportedVertices.
		 */
		Collection getUnsupportedVertices() {
			return unsupportedVertices;
		}
		/** 
		 * @return Returns the vertices.
		 */
		Collection getVertices() {
			return vertices;
		}


	}
	
	/**
	 * Vertex for a region of the join graph
	 */
	static class JoinVertex {		
		/**
		 * Regions are compared by identity when looking up vertices.
		 */
		private Region region;
		private boolean unsupported = false;
		
		private Collection outEdges;
		private Collection inEdges;
		
		JoinVertex(Region region, boolean unsupported, Collection outEdges, Collection inEdges) {
            this.region = region;
            this.unsupported = unsupported;
            this.outEdges = outEdges;
            this.inEdges = inEdges;
        }
		
		JoinVertex(Region region) {
			this.region = region;
			this.outEdges = new ArrayList();
			this.inEdges = new ArrayList();
		}
		
		JoinVertex() {
            this.outEdges = new ArrayList();
            this.inEdges = new ArrayList();
        }
		
		void detachEdges() {
            for (Iterator i = getEdges().iterator(); i.hasNext();) {
                JoinEdge edge = (JoinEdge)i.next();
                JoinVertex otherV = edge.getOpposite(this);
                otherV.removeEdge(edge);
                otherV.mark(true);
            }
		}
		
		void addOutEdge(JoinEdge edge) {
			this.outEdges.add(edge);
		}
		
		void addInEdge(JoinEdge edge) {
            this.inEdges.add(edge);
        }
		
		/**
		 * A fresh list is returned, so callers can remove edges from vertices while iterating it.
		 */
		Collection getEdges() {
			Collection edges = new ArrayList(outEdges.size() + inEdges.size());
			edges.addAll(outEdges);
			edges.addAll(inEdges);
			
			return edges;		
		}
		
		Collection getInEdges() {
			return this.inEdges;
		}
		
		/**
		 * Removing any edge marks the vertex, and mergeGraph then cuts all its remaining in-edges.
		 */
		void removeEdge(JoinEdge edge) {
		    outEdges.remove(edge);
		    inEdges.remove(edge);
			
			// Since an edge was removed, mark this vertex
			mark(true);
		}
		
		private boolean marked = false;
				
		boolean isMarked() {
			return marked;
		}
		
		boolean isReady() {
			// Ready when not marked or when no in edges remain
			return !marked || inEdges.isEmpty();			
		}
		
		/**
		 * The argument is not read; the vertex is always marked.
		 */
		void mark(boolean ready) {
			marked = true;			
		}
		
		public String toString() {
			StringBuffer vertexBuffer = new StringBuffer();
			if(marked) {
				vertexBuffer.append("<!>");	 //$NON-NLS-1$
			}
			if(region != null) {
				vertexBuffer.append(region.getGroups().toString());
			} else {
				vertexBuffer.append("[null region]"); //$NON-NLS-1$
			}
			if(marked) {
				vertexBuffer.append("<!>"); //$NON-NLS-1$
			}
			return vertexBuffer.toString();
		}
	}
	
	/**
	 * Edge of the region graph; key join edges are directed
	 */
	static class JoinEdge {
	    private JoinVertex from;
	    private JoinVertex to;
		private boolean reversed;
        private boolean keyJoin;
		private JoinType joinType;
		private CompareCriteria criterion;
		
		JoinEdge(JoinVertex from, JoinVertex to, JoinType joinType, CompareCriteria criterion, QueryMetadataInterface metadata) throws QueryMetadataException, BrabeLiaComponentException {
			this.joinType = joinType;
			this.criterion = criterion;
			
			this.from = from;
			this.to = to;
			
            // Check if this is a key join (same model, supported & criteria is a single-element foreign key to its primary key)			
			boolean isKeyCriteria = false;
			// The code makes the source always the foreign-key side and the target the
			// single-column primary-key side, whichever vertex is 'from'. Non-key edges keep from
			// as source. Both sides must be in the same model, and the from region must support
			// joins.
			if(from.region.getModelId().equals(to.region.getModelId()) && !from.unsupported) {
			    // Both expressions of every criterion reaching here must be ElementSymbols, or
			    // the casts throw.
			    ElementSymbol leftElement = (ElementSymbol) criterion.getLeftExpression();
			    ElementSymbol rightElement = (ElementSymbol) criterion.getRightExpression();
			    
				GroupSymbol leftS = leftElement.getGroupSymbol();
				Object leftGroupID = leftS.getMetadataID();
				GroupSymbol rightS = rightElement.getGroupSymbol();
				Object rightGroupID = rightS.getMetadataID();
			    Collection fKeys = metadata.getForeignKeysInGroup(leftS.getMetadataID());
			    Iterator fKeyIter = fKeys.iterator();
			    while(fKeyIter.hasNext()) {
			        Object fKeyID = fKeyIter.next();
			        Collection pKeyEle = metadata.getElementIDsInKey(metadata.getPrimaryKeyIDForForeignKeyID(fKeyID));
			        
			        // Determine whether the right element is the single primary key element
			        if(metadata.getGroupIDForElementID(pKeyEle.iterator().next()).equals(rightGroupID) && pKeyEle.size() == 1 && pKeyEle.contains(rightElement.getMetadataID())) {
                        isKeyCriteria = true;
                        
                        // Determine reversal based on the PK side
                        if(this.from.region.getGroups().contains(rightS)) {
                            this.reversed = true;
                        } else {
                            this.reversed = false;
                        }
                        break;                            
			        }				        
			    }
			    
			    // If not found, try again with sides reversed
			    if(!isKeyCriteria) {
			    	fKeys = metadata.getForeignKeysInGroup(rightS.getMetadataID());
					fKeyIter = fKeys.iterator();
					while(fKeyIter.hasNext()) {
			        	Object fKeyID = fKeyIter.next();
				        Collection pKeyEle = metadata.getElementIDsInKey(metadata.getPrimaryKeyIDForForeignKeyID(fKeyID));
				        
				        // Determine whether the left element is the single primary key element
				        if(metadata.getGroupIDForElementID(pKeyEle.iterator().next()).equals(leftGroupID) && pKeyEle.size() == 1 && pKeyEle.contains(leftElement.getMetadataID())) {
                            isKeyCriteria = true;
                            
                            // Determine reversal based on the PK side
                            if(this.from.region.getGroups().contains(rightS)) {
                                this.reversed = false;
                            } else {
                                this.reversed = true;
                            }
                            break;                            
				        }				        
			    	}						
			    }				    
			}
		
			this.keyJoin = isKeyCriteria; 
		}
		
        JoinEdge(JoinVertex from, JoinVertex to, boolean reversed, boolean keyJoin, JoinType joinType, CompareCriteria criterion) {
            this.from = from;
            this.to = to;
            this.reversed = reversed;
            this.keyJoin = keyJoin;
            this.joinType = joinType;
            this.criterion = criterion;
        }
		
		JoinEdge(JoinVertex from, JoinVertex to) {
            this.from = from;
            this.to = to;
        }
		
		public JoinVertex getOpposite(JoinVertex currentVertex) {
			if(from == currentVertex) {
				return to;
			}
			// The vertex passed in must be one end of this edge; otherwise the assertion fails.
			Assertion.isIdentical(to, currentVertex);
			return from;
		}
		
		/**
		 * For key edges the source is the foreign-key side, for other edges it is 'from'.
		 */
		JoinVertex getSource() {
			if(reversed) {
				return to;	
			}
			return from;
		}
		
		JoinVertex getTarget() {
			if(reversed) {
				return from;	
			}
			return to;
		}
		
		boolean isKeyJoin() {
		    return keyJoin;
		}
		
		public String toString() {
			if(keyJoin) {
				return getTarget().toString() + " --> " + getSource().toString(); //$NON-NLS-1$				
			} 
			return from.toString() + " --- " + to.toString(); //$NON-NLS-1$
		}
	}
	
	/**
	 * Flags used during cost calculations
	 */
	static class CostFlags {
	    /**
	     * Shared across every order in one search; missingJoinType is reset per order in
	     * scoreOrder.
	     */
	    public boolean firstPass = true;
	    public boolean missingJoinType = false;
	}

    /**
     * Copy the optional flag of the plan to the join node
     */
    private void copyOptionalFlag(SelectItem plan, PlanNode joinNode) {
        // Only ever sets the flag; it never clears it.
        if (plan.isOptional()) {
            joinNode.setProperty(Info.IS_OPTIONAL, Boolean.TRUE);   
        }
    }
    
    /**
     * Visit structure and collect groups that are optional 
     * @param optionalGroups receives the groups of optional clauses
     */
    private void collectOptionalGroups(LanguageObject parentNode, final Set optionalGroups) {
        // An optional join marks all groups beneath it as optional.
        final LanguageVisitor visitor = new LanguageVisitor() {
            public void visit(GroupReference access) {
                if (access.isOptional()) {
                    access.collectGroups(optionalGroups);   
                }
            }
            public void visit(SubqueryFromClause subQuery) {
                if (subQuery.isOptional()) {
                    subQuery.collectGroups(optionalGroups);
                }
            }
            public void visit(JoinPredicate join) {
                if (join.isOptional()) {
                    join.collectGroups(optionalGroups);
                }
            }
        };

        PreOrderNavigator.doVisit(parentNode, visitor);
    }
    
    private void markJoinCovered(PlanNode node, Set optionalGroups) {
    	if (node.getType() == NodeTypes.TypeId.JOIN) {
            // A side is optional when every group of its first join or access node is optional. A
            // side with no groups always counts as optional.
            if (optionalGroups.containsAll(findJoinSide(node.getFirstChild()).getGroups())) {
                node.setProperty(Info.IS_LEFT_OPTIONAL, Boolean.TRUE);
            }
            if (optionalGroups.containsAll(findJoinSide(node.getLastChild()).getGroups())) {
                node.setProperty(Info.IS_RIGHT_OPTIONAL, Boolean.TRUE);
            }
    	}
        for (PlanNode child : (List<PlanNode>) node.getChildren()) {
            markJoinCovered(child, optionalGroups);
        }
    }
    
    /**
     * Follows only the first child at each level.
     */
    private PlanNode findJoinSide(PlanNode node) {
        // Descend until a join or access node is found
        if (node.getType() != NodeTypes.TypeId.JOIN && node.getType() != NodeTypes.TypeId.ACCESS) {
            return findJoinSide(node.getFirstChild());
        }
        return node;
    }
}

package com.brabelia.query.rewriter;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.CriteriaEvaluationException;
import com.brabelia.api.exception.query.ExpressionEvaluationException;
import com.brabelia.api.exception.query.FunctionExecutionException;
import com.brabelia.api.exception.query.InvalidFunctionException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryValidatorException;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.common.util.TimestampWithTimezone;
import com.brabelia.query.QueryPlugin;
import com.brabelia.query.eval.CriteriaEvaluator;
import com.brabelia.query.eval.ExpressionEvaluator;
import com.brabelia.query.execution.ExecutionPlugin;
import com.brabelia.query.function.FunctionDescriptor;
import com.brabelia.query.function.FunctionLibrary;
import com.brabelia.query.function.FunctionLibraryManager;
import com.brabelia.query.function.FunctionMethods;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.lang.BetweenCriteria;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.CompoundCriteria;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.FromClause;
import com.brabelia.query.sql.lang.InCriteria;
import com.brabelia.query.sql.lang.Update;
import com.brabelia.query.sql.lang.Delete;
import com.brabelia.query.sql.lang.IsNullCriteria;
import com.brabelia.query.sql.lang.LikeCriteria;
import com.brabelia.query.sql.lang.Limit;
import com.brabelia.query.sql.lang.StoredProcedure;
import com.brabelia.query.sql.lang.NotCriteria;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.SetQuery;
import com.brabelia.query.sql.lang.QueryCommand;
import com.brabelia.query.sql.lang.SelectItem;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.ExistsCriteria;
import com.brabelia.query.sql.lang.SubqueryCompareCriteria;
import com.brabelia.query.sql.lang.SubqueryFromClause;
import com.brabelia.query.sql.lang.SubquerySetCriteria;
import com.brabelia.query.sql.lang.JoinPredicate;
import com.brabelia.query.sql.lang.Insert;
import com.brabelia.query.sql.proc.Statement;
import com.brabelia.query.sql.proc.Block;
import com.brabelia.query.sql.proc.CreateUpdateProcedureCommand;
import com.brabelia.query.sql.proc.IfStatement;
import com.brabelia.query.sql.proc.HasCriteria;
import com.brabelia.query.sql.proc.TranslateCriteria;
import com.brabelia.query.sql.proc.CommandStatement;
import com.brabelia.query.sql.proc.LoopStatement;
import com.brabelia.query.sql.proc.CriteriaSelector;
import com.brabelia.query.sql.proc.AssignmentStatement;
import com.brabelia.query.sql.proc.DeclareStatement;
import com.brabelia.query.sql.proc.WhileStatement;
import com.brabelia.query.sql.symbol.AbstractCaseExpression;
import com.brabelia.query.sql.symbol.AliasSymbol;
import com.brabelia.query.sql.symbol.CaseExpression;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.DeferredExpression;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.SearchedCaseExpression;
import com.brabelia.query.sql.util.ClauseNodeUtil;
import com.brabelia.query.sql.util.CriteriaMappingVisitor;
import com.brabelia.query.sql.util.CriteriaSeparator;
import com.brabelia.query.sql.util.ElementCollector;
import com.brabelia.query.sql.util.EvaluationUtil;
import com.brabelia.query.sql.util.FunctionAnalyzer;
import com.brabelia.query.sql.util.GroupCollector;
import com.brabelia.query.sql.util.ReferenceCollector;
import com.brabelia.query.sql.util.SymbolCollector;
import com.brabelia.query.sql.visitor.ExpressionMappingVisitor;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.validator.rules.CriteriaValidator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Static rewriting of commands, criteria and expressions. Nodes are changed in place, and each
 * method returns the node to use, which may be a different object.
 */
public class QueryRewriter {

	//utility criteria
	public static final Criteria TRUE_CRITERIA = new CompareCriteria(new Constant(new Integer(1), DataTypeManager.DefaultDataClasses.INTEGER), CompareCriteria.EQ, new Constant(new Integer(1), DataTypeManager.DefaultDataClasses.INTEGER));
	/**
	 * TRUE_CRITERIA, FALSE_CRITERIA and UNKNOWN_CRITERIA are shared instances. Most code here
	 * tests them with ==, so a rewrite must hand back these very objects for folding to happen.
	 */
	public static final Criteria FALSE_CRITERIA = new CompareCriteria(new Constant(new Integer(1), DataTypeManager.DefaultDataClasses.INTEGER), CompareCriteria.EQ, new Constant(new Integer(0), DataTypeManager.DefaultDataClasses.INTEGER));
	/**
	 * Both sides are null constants, so evaluating this always yields unknown.
	 */
	public static final Criteria UNKNOWN_CRITERIA = new CompareCriteria(new Constant(null, DataTypeManager.DefaultDataClasses.STRING), CompareCriteria.NE, new Constant(null, DataTypeManager.DefaultDataClasses.STRING));
	
	/** Private constructor, all methods are static. */
	private QueryRewriter() { 
	}

	/**
	 * Rewrites a command and its sub-commands: the rewrite step of the query engine.
	 */
	public static Command rewrite(Command command, Command parent, QueryMetadataInterface metadata, CommandContext context) throws QueryValidatorException {
		return rewriteTree(command, parent, metadata, context);
	}

	/**
	 * Works breadth first with one queue: nodes are taken from the back and sub-commands added at
	 * the front. Each node is therefore rewritten before any of its sub-commands. Every node
	 * receives the same parent argument.
	 */
	public static Command rewriteTree(Command command, Command parent, QueryMetadataInterface metadata, CommandContext context) throws QueryValidatorException {
		//nodes are processed iteratively instead of recursively
		LinkedList workingNodes = new LinkedList();
		workingNodes.add(command);
		
		while (!workingNodes.isEmpty()) {
			Command node = (Command)workingNodes.removeLast();
			rewriteNode(node, parent, metadata, context);
			if (node.getSubCommands() != null) {
				Iterator i = node.getSubCommands().iterator();
				while (i.hasNext()) {
					// Sub-commands are read after rewriteNode, so any sub-commands it adds or
					// replaces are also visited.
					workingNodes.addFirst(i.next());
				}
			}
		}
		return command;
	}

	/**
	 * Rewrite a node so that it is simpler or more consistent.
	 * @param command Node to rewrite
	 * @return Changed node, or same node if no change made
	 * @throws QueryValidatorException
	 */
	public static Command rewriteNode(Command command, Command parent, QueryMetadataInterface metadata, CommandContext context)  
	throws QueryValidatorException {
	      
		// The type code picks the rewrite. Codes without a case still get their CreateUpdateProcedureCommand
		// sub-commands rewritten below.
		switch (command.getType()) {
	        case Command.TYPE_QUERY:
	        	if (command instanceof Query) {
	        		rewriteQuery((Query)command, parent, metadata, context);
	                break;
	        	}
				rewriteSetQuery((SetQuery)command, parent, metadata, context);
				break;
	        case Command.TYPE_INSERT:
	            Insert insert = (Insert) command;
	            rewriteInsert(insert, parent, context);
	            break;                       
	        case Command.TYPE_UPDATE:
	            Update update = (Update) command;
	            rewriteUpdate(update, parent, context);
	            break;
	        case Command.TYPE_DELETE:
		        Delete delete = (Delete)command;
		        rewriteDelete(delete, parent, context);
		        break;
	        case Command.TYPE_STORED_PROCEDURE:
	        	rewriteStoredProcedure((StoredProcedure)command, parent, metadata, context);
	        	break;
	        case Command.TYPE_UPDATE_PROCEDURE:
			    rewriteUpdateProcedure((CreateUpdateProcedureCommand)command, metadata, context);
			    break;
			default:
				break;
		}
			
		//rewrite nested update procedures
		if (command.hasSubCommands()) {
			// A CreateUpdateProcedureCommand sub-command is passed to rewriteUpdateProcedure here and again when
			// rewriteTree reaches it. Its rewrite must give the same result when applied twice.
			Iterator subCommands = command.getSubCommands().iterator();
			while (subCommands.hasNext()) {
				Command nested = (Command)subCommands.next();
				if (nested instanceof CreateUpdateProcedureCommand) {
					rewriteUpdateProcedure((CreateUpdateProcedureCommand)nested, metadata, context);
				}
			}					
		}
		return command;				
	}
	
	private static CreateUpdateProcedureCommand rewriteUpdateProcedure(CreateUpdateProcedureCommand command, QueryMetadataInterface metadata, CommandContext context) throws QueryValidatorException {
	    //rewrite any subqueries
        Command userCommand = command.getUserCommand();
        // Subquery rewriting needs metadata, so it is skipped when none is given.
        if (metadata != null) {
            SubqueryRewriter.rewriteSubquery(command, userCommand, metadata);
        }
        
        //explicitly rewrite the subcommands of the node; they register the groups they use,
        //which the statements below are checked against
        if (command.hasSubCommands()) {
            Iterator iter = command.getSubCommands().iterator();
            while (iter.hasNext()) {
            	Command nested = (Command) iter.next();
                rewriteTree(nested, command, metadata, context);                       
            }
        }
        
        // The commands of an update procedure's statements are no sub-commands: they are rewritten
        // here, with the procedure as their parent (TRANSLATE CRITERIA reads its user command).
        if (command.isUpdateProcedure()) {
            final List statementCommands = new ArrayList();
            final List readGroups = new ArrayList();
            PreOrderNavigator.doVisit(command.getBlock(), new LanguageVisitor() {
                public void visit(CommandStatement obj) {
                    statementCommands.add(obj.getCommand());
                }
                public void visit(AssignmentStatement obj) {
                    if (obj.hasCommand()) {
                        statementCommands.add(obj.getCommand());
                    } else {
                        readGroups.addAll(GroupCollector.getGroups(obj.getExpression(), true));
                    }
                }
                public void visit(IfStatement obj) {
                    readGroups.addAll(GroupCollector.getGroups(obj.getCondition(), true));
                }
                public void visit(WhileStatement obj) {
                    readGroups.addAll(GroupCollector.getGroups(obj.getCondition(), true));
                }
                public void visit(DeclareStatement obj) {
                    visit((AssignmentStatement)obj);
                }
                public void visit(LoopStatement obj) {
                    statementCommands.add(obj.getCommand());
                }
            });
            for (Iterator iter = statementCommands.iterator(); iter.hasNext();) {
                rewriteTree((Command)iter.next(), command, metadata, context);
            }
            // the temporary groups that the subqueries of a value or a condition read count as read
            for (Iterator iter = readGroups.iterator(); iter.hasNext();) {
                GroupSymbol group = (GroupSymbol)iter.next();
                if (group.isTempGroupSymbol()) {
                    command.addElements(Collections.singleton(group));
                }
            }
        }

        // The node is passed as parent because rewriteStatement casts the parent to CreateUpdateProcedureCommand.
        command.setBlock(rewriteBlock(command.getBlock(), command, context));
        
	    return command;
	}
	
	/**
	 * Rewrites the block's statements in place. A statement for which rewriteStatement returns null is
	 * removed, and an emptied block stays empty.
	 */
	private static Block rewriteBlock(Block block, Command parent, CommandContext context) 
		throws QueryValidatorException {
	    
	    List children = block.getStatements();
	    Iterator iter = children.iterator();
	    List newChildren = new ArrayList(children.size()); 

	    while(iter.hasNext()) {
	        Statement child = (Statement) iter.next();
	        Statement newChild = rewriteStatement(child, parent, context);
	        if (newChild != null) {
		        newChildren.add(newChild);
	        }
	    }
	    block.setStatements(newChildren);
	    return block;
	}
	
	/**
	 * The parent must be a CreateUpdateProcedureCommand. A null return means the entry is dropped from its list.
	 */
	private static Statement rewriteStatement(Statement entry, Command parent, CommandContext context) throws QueryValidatorException {
	    
	    int type = entry.getType();
	    CreateUpdateProcedureCommand procedure = (CreateUpdateProcedureCommand)parent;
	    switch (type) {
            case Statement.TYPE_COMMAND:
            {
            	CommandStatement commandStatement = (CommandStatement) entry;
                // An operation on a group this node does not hold is dropped.
                if (!procedure.containsGroup(commandStatement.getGroup())) {
                    return null;
                }
	            return entry;
            }
            case Statement.TYPE_DECLARE:
            case Statement.TYPE_ASSIGNMENT:
            {
            	AssignmentStatement assignment = (AssignmentStatement) entry;
	            
	            // Group references are kept only for groups the node holds. Other values have
	            // their expression rewritten.
	            if (assignment.isGroupReference()) {
	            	if (!procedure.containsGroup(assignment.getGroup())) {
	                    return null;
	                } 
	            } else {
		            Expression expr = rewriteExpressionNode(assignment.getExpression(), parent, context);
			        assignment.setExpression(expr);
	            }
		        return assignment;
            }
            case Statement.TYPE_IF:
            {
            	//normalize criteria
            	IfStatement ifStatement = (IfStatement)entry;            	
            	
            	// Rewriting may fold the condition to one of the shared constants. Those are then
            	// tested with equals, not ==.
            	Criteria crit = rewriteCriteria(ifStatement.getCondition(), parent, context);
            	crit = normalizeCriteria(crit);
            	ifStatement.setCondition(crit);
            	
            	if (crit.equals(TRUE_CRITERIA)) { 
                	ifStatement.setIfBlock(rewriteBlock(ifStatement.getIfBlock(), parent, context));
                	if (ifStatement.hasElseBlock()) {
                		// The condition is always true, so the false branch is never taken. Its
                		// clauses are turned into criteria on the procedure.
                		procedure.addCriteria(ClauseNodeUtil.toCriteria(ifStatement.getElseBlock()));
                		ifStatement.setElseBlock(null);
                	}
            	} else if (crit.equals(FALSE_CRITERIA) || crit.equals(UNKNOWN_CRITERIA)) {
            		// The condition never holds, so the true clauses go to the procedure as
            		// criteria, without being rewritten first.
            		procedure.addCriteria(ClauseNodeUtil.toCriteria(ifStatement.getIfBlock()));
            		if (!ifStatement.hasElseBlock()) {
            			// No false branch leaves nothing to run, so the whole entry is removed.
            			return null;
            		}
            		ifStatement.setIfBlock(rewriteBlock(ifStatement.getElseBlock(), parent, context));
            		ifStatement.setElseBlock(null);
            		// The old false branch is now the unconditional branch. Setting TRUE_CRITERIA
            		// marks it so later passes take the first path above.
            		ifStatement.setCondition(TRUE_CRITERIA);
            	} else {
	            	ifStatement.setIfBlock(rewriteBlock(ifStatement.getIfBlock(), parent, context));
	            	if (ifStatement.hasElseBlock()) {
	            		ifStatement.setElseBlock(rewriteBlock(ifStatement.getElseBlock(), parent, context));
	            	}
            	}
            	return ifStatement;
            }
	        case Statement.TYPE_LOOP:
	        {
	            LoopStatement loop = (LoopStatement)entry;
	            // The clause list is rewritten in place, so the returned list is not needed.
	            rewriteBlock(loop.getBlock(), parent, context);
	            return loop;
	        }
	        default: return entry;
	    }
	}
	
	/** 
	 * Checks the quantifier against the criteria of the parent node's command.
	 * @param node Quantified criteria
	 * @param parent Update procedure holding the user command
	 * @return TRUE_CRITERIA if a matching criteria is found, else FALSE_CRITERIA
	 */
	private static Criteria rewriteHasCriteria(HasCriteria node, Command parent, CommandContext context) {
		// Only an UPDATE or DELETE user command that carries criteria can satisfy a quantifier. Every
		// other case answers FALSE_CRITERIA.
		boolean updateOrDelete = false;
		Criteria subCrit = null;
		Command command = ((CreateUpdateProcedureCommand)parent).getUserCommand();
		switch (command.getType()) {
		case Command.TYPE_UPDATE:
			updateOrDelete = true;
			subCrit = ((Update)command).getCriteria();
			break;
		case Command.TYPE_DELETE:
			updateOrDelete = true;
			subCrit = ((Delete)command).getCriteria();
			break;
		}
		if (!updateOrDelete) {
			return FALSE_CRITERIA;
		}
        if (subCrit == null) {
			return FALSE_CRITERIA;
        }
        CriteriaSelector selector = node.getSelector();
        Collection els = null;
        if (selector.hasElements()) {
	        els = selector.getElements();
	        //if those elements are not in this criteria, the quantifier fails
	        if (!ElementCollector.getElements(subCrit, true).containsAll(els)) {
	        	return FALSE_CRITERIA;
	        }
        }
		int predicate = selector.getType();
		// A selector of no type accepts any criteria once the element check has passed.
		if (predicate == CriteriaSelector.NO_TYPE) {
			return TRUE_CRITERIA;
		}
		
	    Iterator critsIter = CriteriaSeparator.separate(subCrit).iterator();
	    //this is a shallow search for matching criteria
	    while (critsIter.hasNext()) {
	        Criteria crit = (Criteria)critsIter.next();
	        //if the quantifier elements are set and none of them is used, don't bother checking the criteria
	        if (selector.hasElements()) {
	        	// A part counts only if it uses at least one listed element. Parts that use none
	        	// are skipped.
	        	Collection critEls = ElementCollector.getElements(crit, true);
	        	boolean applies = false;
	        	Iterator iter = els.iterator();
	        	while (iter.hasNext()) {
	        		ElementSymbol element = (ElementSymbol) iter.next();
		        	if (critEls.contains(element)) {
		        		applies = true;
		        	}
	        	}
		        if (!applies) {
		        	continue;
		        }
	        }
	        // LIKE, IN, IS NULL and BETWEEN match by criteria class. Any other type is compared with the operator
	        // of a CompareCriteria part.
	        switch (predicate) {
		        case CriteriaSelector.LIKE:
				      if (crit instanceof LikeCriteria) {
				      	return TRUE_CRITERIA;
				      }
				      break;
		        case CriteriaSelector.IN:
				      if (crit instanceof InCriteria) {
				      	return TRUE_CRITERIA;
				      }
				      break;
		        case CriteriaSelector.IS_NULL:
				      if (crit instanceof IsNullCriteria) {
				      	return TRUE_CRITERIA;
				      }
	                  break;
		        case CriteriaSelector.BETWEEN:
		        	if (crit instanceof BetweenCriteria) {
		           		return TRUE_CRITERIA;
		           	}
		        	break;
				default:
		            if (crit instanceof CompareCriteria
	                	&& ((CompareCriteria)crit).getOperator() == predicate) {
	               		return TRUE_CRITERIA;
	                }
					break;
	        }
	    }
		return FALSE_CRITERIA;
	}
	
	/**
	 * Returns FALSE_CRITERIA unless the parent's user command is an UPDATE or DELETE with criteria and the
	 * quantifier check passes. Otherwise it returns the sub-command's criteria mapped through the
	 * node's attributes.
	 */
	private static Criteria rewriteTranslateCriteria(TranslateCriteria node, Command parent, CommandContext context) throws QueryValidatorException {
		Criteria subCrit = null;
		CreateUpdateProcedureCommand procedure = (CreateUpdateProcedureCommand)parent;
		Command command = procedure.getUserCommand();
		switch (command.getType()) {
		case Command.TYPE_UPDATE:
			subCrit = ((Update)command).getCriteria();
			break;
		case Command.TYPE_DELETE:
			subCrit = ((Delete)command).getCriteria();
			break;
		default:
			return FALSE_CRITERIA;
		}
        if (subCrit == null) {
			return FALSE_CRITERIA;
        }
        CriteriaMappingVisitor mappingVisitor = new CriteriaMappingVisitor(procedure.getGroups());
        CriteriaSelector selector = node.getSelector();
        // A HasCriteria built from the same attributes reuses rewriteHasCriteria for the check.
        HasCriteria hasCriteria = new HasCriteria(selector);
        Criteria critRewrite = rewriteHasCriteria(hasCriteria, parent, context);
        if (critRewrite.equals(FALSE_CRITERIA)) {
        	return FALSE_CRITERIA;
        }
        mappingVisitor.setAttributes(selector);
        if (procedure.getSymbolMap() != null) {
            // a view element stands for its expression in the view's definition, unless WITH says otherwise
            List defaults = new ArrayList();
            for (Iterator i = procedure.getSymbolMap().entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                Expression value = (Expression)((Expression)entry.getValue()).clone();
                // an element of a group that the definition names by an alias is named by the group itself, as the command names it
                PreOrderNavigator.doVisit(value, new LanguageVisitor() {
                    public void visit(ElementSymbol obj) {
                        if (obj.getGroupSymbol() != null && obj.getGroupSymbol().getDefinition() != null) {
                            obj.getGroupSymbol().setName(obj.getGroupSymbol().getDefinition());
                            obj.getGroupSymbol().setDefinition(null);
                            obj.setName(obj.getGroupSymbol().getName() + '.' + obj.getShortName());
                        }
                    }
                });
                defaults.add(new CompareCriteria((Expression)entry.getKey(), CompareCriteria.EQ, value));
            }
            mappingVisitor.setTranslations(defaults);
        }
        if (node.hasTranslations()) {
        	mappingVisitor.setTranslations(node.getTranslations());
        }
        // The mapping runs on a clone, not on the sub-command's own criteria object. The visitor
        // keeps the predicates it selected in it.
        Criteria mapped = (Criteria)subCrit.clone();
        ExpressionMappingVisitor.mapExpressions(mapped, mappingVisitor);
        
		// Rewritten with no parent, so nothing in the mapped criteria can register with a
		// CreateUpdateProcedureCommand.
		Criteria crit = rewriteCriteria(mappingVisitor.getCriteria(mapped), null, context);
        try {
            // Any validation failure is reported as ERR.015.009.0002 for the mapped criteria.
            CriteriaValidator.validate(crit);
        } catch (Exception e) {
            throw new QueryValidatorException(e, "ERR.015.009.0002", ExecutionPlugin.Util.getString("ERR.015.009.0002", crit)); //$NON-NLS-1$
        }
        
		return crit;
	}
	

	/**
	 * The select list is rewritten first and changed in place. The FROM, WHERE, HAVING and LIMIT
	 * steps run only when there is a FROM clause.
	 */
	private static Query rewriteQuery(Query query, Command parent, QueryMetadataInterface metadata, CommandContext context) throws QueryValidatorException {
        List selectList = query.getSelect().getSymbols();
        for (int i = 0; i < selectList.size(); i++) {
        	Object obj = selectList.get(i);
        	boolean isAliased = false;
        	if (obj instanceof AliasSymbol) {
        		obj = ((AliasSymbol)obj).getSymbol();
        		isAliased = true;
        	}
        	if (obj instanceof ExpressionSymbol) {
		        ExpressionSymbol ses = (ExpressionSymbol) obj;
		        
		        if (ses.getExpression() != null) {
			        Expression ex = rewriteExpressionNode(ses.getExpression(), parent, context);
		            
		        	ses.setExpression(ex);
			        
			        //wrap non-aliased symbols that became constant expressions in an alias
			        if (!isAliased && !(ses.getExpression() instanceof Constant) && EvaluationUtil.isConstant(ses.getExpression(), true)) {
			        	// The alias keeps the symbol's current name, so the output column name is
			        	// unchanged.
			        	selectList.set(i, new AliasSymbol(ses.getName(), ses));
			        }
		        }
        	}
        }
		
        FromClause from = query.getFrom();
		// With no FROM clause, the criteria, having and limit are returned as they stand.
		if (from == null) {
		    return query;
		}
        
		List clauses = new ArrayList(from.getClauses().size());
		Iterator parts = from.getClauses().iterator();
		while(parts.hasNext()) {
		    SelectItem part = (SelectItem) parts.next();    
		    clauses.add(rewriteFromItem(part, parent, metadata, context));
		}
		from.setClauses(clauses);
        
        Criteria crit = query.getCriteria();
        // The groups the query reads are registered with an enclosing CreateUpdateProcedureCommand before the criteria
        // is rewritten (not the view's elements that its TRANSLATE CRITERIA names).
        if (parent != null && parent.getType() == Command.TYPE_UPDATE_PROCEDURE) {
            ((CreateUpdateProcedureCommand)parent).addElements(GroupCollector.getGroups(from, true));
        }
        if (crit != null) {
            
            // When isSkipCriteria is set, the WHERE criteria is left as it is.
            boolean skip = query.isSkipCriteria();
        	if (!skip) {
	            crit = rewriteCriteria(crit, parent, context);
	            query.setCriteria(crit);
	            
	            if (metadata != null) {
	                //remove criteria on procedure inputs
	                query.setCriteria(removeInputCriteria(metadata, crit));
	            }
	            
	            // removeInputCriteria may have removed everything. In that case there is nothing
	            // left to normalise.
	            if (query.getCriteria() != null) {
	                crit = normalizeCriteria(query.getCriteria());
	                // Only the shared TRUE instance removes the WHERE clause. FALSE stays, so the
	                // query returns no rows.
	                if (crit == TRUE_CRITERIA) { 
	                    query.setCriteria(null);
	                } else {
	                    query.setCriteria(crit);
	                }
	            }     
            }
        }
        
        // HAVING is rewritten but not normalised or removed.
        crit = query.getHaving();
        if (crit != null) {
            query.setHaving(rewriteCriteria(crit, parent, context));
        }
        
        // A null from normalizeLimit clears the limit.
        if (query.getLimit() != null) {
        	query.setLimit(normalizeLimit(query.getLimit()));
        }
        
        return query;		
	}
	
	/**
	 * Removes criteria with procedure input symbols.
	 * @param metadata
	 * @param crit
	 * @return null if crit is removed, crit if it is not an input criteria, or a new crit if internals were changed
	 * @throws QueryValidatorException
	 */
    private static Criteria removeInputCriteria(QueryMetadataInterface metadata, Criteria crit) throws QueryValidatorException {
        // A single comparison or unary test on a procedure input is removed entirely.
        if ((crit instanceof CompareCriteria && isProcedureInputCompare((CompareCriteria) crit, metadata)) || (crit instanceof IsNullCriteria && isProcedureInputIsNull((IsNullCriteria)crit, metadata))) {
            return null;
        }
        
        // The parts list is changed in place. Example: (a = in1 AND b = 2) becomes b = 2.
        if (crit instanceof CompoundCriteria) {
            List parts = ((CompoundCriteria)crit).getCriteria();
            for (int i = 0; i < parts.size(); i++) {
                Object part = parts.get(i);
                if ((part instanceof CompareCriteria && isProcedureInputCompare((CompareCriteria) part, metadata)) || (part instanceof IsNullCriteria && isProcedureInputIsNull((IsNullCriteria)part, metadata))) {
                    if (((CompoundCriteria)crit).getOperator() == CompoundCriteria.OR) {
                        return null;
                    }
                    parts.remove(i);
                    // Step back so the part that moved into this slot is checked next.
                    i--;
                } else if (part instanceof CompoundCriteria) {
                    // A nested compound is replaced by its reduced form in the same slot, or
                    // removed if nothing is left of it.
                    Criteria newCrit = removeInputCriteria(metadata, (CompoundCriteria)part);
                    parts.remove(i);
                    if (newCrit != null) {
                        parts.add(i, newCrit);
                    } else if (((CompoundCriteria)crit).getOperator() == CompoundCriteria.OR) {
                        return null;
                    } else {
                        i--;
                    }
                }
            }
            if (parts.isEmpty()) {
                return null;
            } else if (parts.size() == 1) {
                // Reduced to one part, which is returned without its compound wrapper.
                return (Criteria)parts.get(0);
            }
        }
        return crit;
    }

    private static boolean isProcedureInputCompare(CompareCriteria criteria, QueryMetadataInterface metadata) throws QueryValidatorException {
        Expression leftExpr = criteria.getLeftExpression();
        if (isProcedureInputReference(leftExpr, metadata)) {
            return true;
        }
        Expression rightExpr = criteria.getRightExpression();
        return isProcedureInputReference(rightExpr, metadata);
    }

    private static boolean isProcedureInputIsNull(IsNullCriteria criteria, QueryMetadataInterface metadata) throws QueryValidatorException {
        Expression expr = criteria.getExpression();
        return isProcedureInputReference(expr, metadata);
    }
    
    private static boolean isProcedureInputReference(Expression expr, QueryMetadataInterface metadata) throws QueryValidatorException {
        ElementSymbol elementSymbol = null;
        // Only a bare element symbol counts. A function over an input element does not.
        if (!(expr instanceof ElementSymbol)) {
            return false;
        }
        elementSymbol = (ElementSymbol) expr;
        
        try {
            // Metadata errors are raised again as QueryValidatorException, carrying only the
            // message.
            return metadata.isProcedureInputElement(elementSymbol.getMetadataID());
        } catch (QueryMetadataException e) {
            throw new QueryValidatorException(e.getMessage());
        } catch (BrabeLiaComponentException e) {
            throw new QueryValidatorException(e.getMessage());
        }                
    }
	
	/**
	 * Each branch is rewritten as its own tree under the same parent.
	 */
	private static SetQuery rewriteSetQuery(SetQuery node, Command parent, QueryMetadataInterface metadata, CommandContext context) 
	throws QueryValidatorException {
		List subCommands = node.getQueries();
	    List newCommands = new ArrayList(subCommands.size());
	    
	    Iterator subCommandIter = subCommands.iterator();
	    while(subCommandIter.hasNext()) {
	        QueryCommand subCommand = (QueryCommand) subCommandIter.next();
	        newCommands.add(rewriteTree(subCommand,  parent,  metadata,  context));
	    }
	    
        // The join list is copied before clearQueries and passed back together with the rewritten
        // branches.
        List innerJoins = new ArrayList(node.getAllFlags());
        
        node.clearQueries();
	    node.setQueries(newCommands, innerJoins);
	    
		return node;
	}
	
	private static SelectItem rewriteFromItem(SelectItem clause, Command parent, QueryMetadataInterface metadata, CommandContext context)
		throws QueryValidatorException {
	    // A join clause gets its criteria and both sides rewritten. A subquery in FROM is
	    // rewritten as a separate tree. Any other item is kept unchanged.
	    if (clause instanceof JoinPredicate) {
	    	return rewriteJoinPredicate((JoinPredicate)clause, parent, metadata, context);
	    } else if (clause instanceof SubqueryFromClause) { 
	        SubqueryFromClause subClause = (SubqueryFromClause) clause;
	        subClause.setCommand(rewriteTree(subClause.getCommand(), parent, metadata, context));
	    }
	    return clause;
	}
    
	private static JoinPredicate rewriteJoinPredicate(JoinPredicate join, Command parent, QueryMetadataInterface metadata, CommandContext context) throws QueryValidatorException {
		List criteria = join.getJoinCriteria();
		
		if(criteria != null && criteria.size() > 0) {
			
			// The join criteria are combined into one compound so the compound rewrite can fold
			// and flatten them. The original list is then emptied and refilled.
			CompoundCriteria compCrit = new CompoundCriteria(new ArrayList(criteria));
			criteria.clear();
                           
            Criteria crit = rewriteCriteria(compCrit, parent, context);
            // An AND compound is spread back into separate join criteria. Example: [a = b, 1=1]
            // leaves [a = b].
            if (crit instanceof CompoundCriteria && ((CompoundCriteria)crit).getOperator() == CompoundCriteria.AND) {
            	criteria.addAll(((CompoundCriteria)crit).getCriteria());
            } else {
            	// A single result, including a shared constant such as TRUE_CRITERIA, becomes the
            	// only join criterion.
            	criteria.add(crit);
            }
            join.setJoinCriteria(criteria);
		} 
		
		join.setLeftClause(rewriteFromItem(join.getLeftClause(), parent, metadata, context));
		join.setRightClause(rewriteFromItem(join.getRightClause(), parent, metadata, context));
		
		return join;
	}

	    
    
    //////////////////////////////CRITERIA//////////////////////////
    
    public static Criteria rewriteCriteria(Criteria crit, Command parent, CommandContext context) 
    	throws QueryValidatorException {

	    return rewriteCriterion(crit, parent, context, false);
	}
    
    
    //*************************************
    //*        helper functions           *
    //*************************************

    private static Criteria rewriteCriterion(Criteria crit, Command parent, CommandContext context, boolean nested) throws QueryValidatorException {
        // Compound and between return without the final normalizeCriteria. The compound rewrite
        // already normalises each part.
        if (crit instanceof CompoundCriteria) {
            CompoundCriteria compCrit = (CompoundCriteria) crit;
            return rewriteCompoundCriteria(compCrit, parent, context, true, nested);
        } else if (crit instanceof NotCriteria) {
        	crit = rewriteNotCriteria((NotCriteria)crit, parent, context);
        } else if (crit instanceof CompareCriteria) {
            CompareCriteria compareCrit = (CompareCriteria) crit;
            crit = rewriteCompareCriteria(compareCrit, parent, context);
        } else if (crit instanceof IsNullCriteria) {
            IsNullCriteria nullCrit = (IsNullCriteria) crit;
            crit = rewriteIsNullCriteria(nullCrit, parent, context);
        } else if (crit instanceof LikeCriteria) {
            LikeCriteria likeCrit = (LikeCriteria) crit; 
            crit = rewriteLikeCriteria(likeCrit, parent, context);    
        } else if (crit instanceof InCriteria) {
            InCriteria inCrit = (InCriteria) crit;
            crit = rewriteInCriteria(inCrit, parent, context);    
        } else if (crit instanceof BetweenCriteria) {
       		return rewriteBetweenCriteria((BetweenCriteria)crit, parent, context, nested);
        } else if (crit instanceof HasCriteria) {
        	// Quantifiers are resolved against the parent's command. The parent must be a
        	// CreateUpdateProcedureCommand for that cast to hold.
        	crit = rewriteHasCriteria((HasCriteria)crit, parent, context);
        } else if (crit instanceof TranslateCriteria) {
        	crit = rewriteTranslateCriteria((TranslateCriteria)crit, parent, context);
        } else if (parent != null && (crit instanceof SubquerySetCriteria || crit instanceof ExistsCriteria || crit instanceof SubqueryCompareCriteria)) {
        	// a subquery of a procedure's command is rewritten with the procedure, whose criteria it may translate too
        	rewriteTree(crit instanceof SubquerySetCriteria ? ((SubquerySetCriteria)crit).getCommand() : crit instanceof ExistsCriteria
        		? ((ExistsCriteria)crit).getCommand() : ((SubqueryCompareCriteria)crit).getCommand(), parent, null, context);
        }
        return normalizeCriteria(crit);
    }
    
    /**
     * Only flattens nested compounds and drops the shared TRUE and FALSE instances. Parts are not
     * rewritten and no context is used. If a QueryValidatorException occurs, the input is
     * returned.
     */
    public static Criteria simplifyCompoundCriteria(CompoundCriteria crit) {
    	try {
			return rewriteCompoundCriteria(crit, null, null, false, false);
		} catch (QueryValidatorException e) {
		}
		return crit;

    }

    /**
     * Parts are rewritten one by one and folded into a LinkedHashSet, so duplicates collapse and
     * order is kept: (a = 1 AND a = 1) becomes just a = 1. TRUE, FALSE and UNKNOWN are
     * recognised only by reference, so every rewrite step must return the shared constants, not
     * equal copies.
     */
    private static Criteria rewriteCompoundCriteria(CompoundCriteria compCrit, Command parent, CommandContext context, boolean rewrite, boolean nested) throws QueryValidatorException {
        List rawCrits = compCrit.getCriteria();
        
        //operator 0 is AND, 1 is OR
        int parentOperator = compCrit.getOperator();
        
        // An insertion-ordered set, so the rebuilt criteria keep the original order of their
        // parts.
        Set rewrittenCrits = new LinkedHashSet(rawCrits.size());
        Iterator critIter = rawCrits.iterator();
        while( critIter.hasNext() ) {
        	Criteria rawCrit = (Criteria)critIter.next();
            Criteria rewrittenCrit = null;
            if (rewrite) {
            	rewrittenCrit = normalizeCriteria(rewriteCriterion(rawCrit, parent, context, nested));
            } else if (rawCrit instanceof CompoundCriteria) {
            	rewrittenCrit = rewriteCompoundCriteria((CompoundCriteria)rawCrit, null, null, false, nested);
            } else {
            	rewrittenCrit = rawCrit;
            }
            // TRUE ends an OR and is dropped from an AND. FALSE below is the mirror case. Example:
            // (a = 1 AND 1=1) OR 1=0 rewrites to a = 1.
            if (rewrittenCrit == TRUE_CRITERIA) {
            	if (parentOperator == CompoundCriteria.OR) {
            		return rewrittenCrit;
            	}
            	continue;
            }
            if (rewrittenCrit == FALSE_CRITERIA) {
            	if (parentOperator == CompoundCriteria.AND) {
            		return rewrittenCrit;
            	}
            	continue;
            }
            // A part with the same operator as its parent is merged into the parent. Its own parts
            // are added as they are and are not checked again here.
            if (rewrittenCrit instanceof CompoundCriteria) {
            	CompoundCriteria rewrittenCompoundCrit = (CompoundCriteria)rewrittenCrit;
            	if (rewrittenCompoundCrit.getOperator() == compCrit.getOperator()) {
            		Iterator i = rewrittenCompoundCrit.getCriteria().iterator();
            		while (i.hasNext()) {
            			rewrittenCrits.add(i.next());
            		}
            		continue;
            	}
            }
            // Outside a NOT, an unknown result rejects a row just as false does. So under AND it
            // makes the whole result FALSE, and under OR it is dropped. Under a NOT (nested) it is
            // kept, so NOT can still yield UNKNOWN.
            if (!nested && rewrittenCrit == UNKNOWN_CRITERIA) {
                if (parentOperator == CompoundCriteria.AND) {
                    return FALSE_CRITERIA;
                }
                continue;
            }
            rewrittenCrits.add( rewrittenCrit );
        }
        
        // Nothing left means every part was dropped. An empty AND is TRUE and an empty OR is
        // FALSE.
        if( rewrittenCrits.size() == 0 ) {
        	if( parentOperator == CompoundCriteria.AND ) {
        		return TRUE_CRITERIA;
        	}  
        	return FALSE_CRITERIA;
        } 
        
        // A single surviving part is returned unwrapped. Either operator gives the same result for
        // one part.
        if( rewrittenCrits.size() == 1 ) {
        	return (Criteria) rewrittenCrits.iterator().next();
        }
        
        // Fill existing compoundCrit
        compCrit.getCriteria().clear();
        compCrit.getCriteria().addAll(rewrittenCrits);
        return compCrit; 
    }

	private static Criteria normalizeCriteria(Criteria crit) throws QueryValidatorException {
		if (EvaluationUtil.isEvaluatable(crit, true)) {
			try {
        		// Evaluated with no row and no context, because evaluatable criteria do not depend
        		// on either. A null result means unknown.
        		Boolean eval = CriteriaEvaluator.evaluateTristate(crit, Collections.EMPTY_MAP, Collections.EMPTY_LIST);
        		if (eval == null) {
        			return UNKNOWN_CRITERIA;
        		}
        		return Boolean.TRUE.equals(eval)?TRUE_CRITERIA:FALSE_CRITERIA;
        	} catch (CriteriaEvaluationException e) {
        		throw new QueryValidatorException(e, "ERR.015.009.0001", ExecutionPlugin.Util.getString("ERR.015.009.0001", crit)); //$NON-NLS-1$
        	} catch (BrabeLiaComponentException e) {
        		throw new QueryValidatorException(e, "ERR.015.009.0001", ExecutionPlugin.Util.getString("ERR.015.009.0001", crit)); //$NON-NLS-1$
    		}
		}
		return crit;
	}

    /**
     * The inner criteria is rewritten with nested set, so an unknown result reaches this method.
     */
    private static Criteria rewriteNotCriteria(NotCriteria crit, Command parent, CommandContext context) throws QueryValidatorException {
        //rewrite the inner criteria    	
    	Criteria result = normalizeCriteria(rewriteCriterion(crit.getCriteria(), parent, context, true));
    	
    	//invert this criteria
    	if (result == TRUE_CRITERIA) {
    		return FALSE_CRITERIA;
    	} 
    	if (result == FALSE_CRITERIA) {
    		return TRUE_CRITERIA;
    	}
    	// Under three-valued logic, NOT of unknown is still unknown.
    	if (result == UNKNOWN_CRITERIA) {
    		return UNKNOWN_CRITERIA;
    	}
    	
    	crit.setCriteria(result);
    	
        return crit;
    }

    private static Criteria rewriteBetweenCriteria(BetweenCriteria crit, Command parent, CommandContext context, boolean nested) throws QueryValidatorException {                
       
        //call a pseudo rewrite of the compound criteria
        CompareCriteria ltCrit = new CompareCriteria(crit.getExpression(), crit.isNegated() ? CompareCriteria.LT : CompareCriteria.GE, crit.getLowerExpression());
        // x BETWEEN lo AND hi becomes (x >= lo) AND (x <= hi). The negated form becomes (x <
        // lo) OR (x > hi), the operators paired with >= and <= in the swap table below.
        CompareCriteria upCrit = new CompareCriteria(crit.getExpression(), crit.isNegated() ? CompareCriteria.GT : CompareCriteria.LE, crit.getUpperExpression());
        
        Criteria result = new CompoundCriteria((crit.isNegated() ? CompoundCriteria.OR : CompoundCriteria.AND), ltCrit, upCrit);
        
        return rewriteCriterion(result, parent, context, nested);        
    }

    private static Criteria rewriteCompareCriteria(CompareCriteria crit, Command parent, CommandContext context) throws QueryValidatorException {       
        // Rewrite children
        Expression newLeftExpression = rewriteExpressionNode(crit.getLeftExpression(), parent, context);
        Expression newRightExpression = rewriteExpressionNode(crit.getRightExpression(), parent, context);
 
        // Switch sides if left is constant and right is not constant
        // Needs to be after rewrite because rewriting may return constants
        if (!EvaluationUtil.isConstant(newRightExpression, true) && EvaluationUtil.isConstant(newLeftExpression, true)) { 
            crit.setLeftExpression(newRightExpression);
            crit.setRightExpression(newLeftExpression);
            // Must reverse operator
            switch(crit.getOperator()) {
                case CompareCriteria.LT: crit.setOperator(CompareCriteria.GT); break;
                case CompareCriteria.GT: crit.setOperator(CompareCriteria.LT); break;
                case CompareCriteria.LE: crit.setOperator(CompareCriteria.GE); break;
                case CompareCriteria.GE: crit.setOperator(CompareCriteria.LE); break;
                default: break;
            }
        } else {
            crit.setLeftExpression(newLeftExpression);
            crit.setRightExpression(newRightExpression);
        }

        // Check if left is function and right is constant
        if ( crit.getLeftExpression() instanceof Function && EvaluationUtil.isConstant(crit.getRightExpression(), true)) {
            // Only a function on the left with a constant on the right is inverted. This is why
            // the sides are swapped first.
            crit = rewriteFunctionCriteria(crit);
        }
        
        // Check for null constants
        if ( isNullConstant(crit.getLeftExpression()) || isNullConstant(crit.getRightExpression()) ) {
            // Checked after the function rewrite, which can itself produce constants on either
            // side.
            return UNKNOWN_CRITERIA;
        }

        // The concat rewrite may return a compound, so the timestamp rewrite only applies if a
        // CompareCriteria is still left.
        Criteria result = rewriteConcatDates(crit);
        
        if (result instanceof CompareCriteria) {
        	result = normalizeTimestampCreate((CompareCriteria)result);
        }
        
        return result;
    }
    
    private static boolean isNullConstant(Expression expr) {
        if ( expr instanceof Constant ) {
            return ((Constant)expr).isNull();
        }
        return false;
    }

    private static Criteria rewriteIsNullCriteria(IsNullCriteria crit, Command parent, CommandContext context) throws QueryValidatorException {        
        // Rewrite children
        Expression newExpression = rewriteExpressionNode(crit.getExpression(), parent, context);
        // A null constant operand makes IS NULL true and IS NOT NULL false.
        if(isNullConstant(newExpression)) {
            return crit.isNegated() ? FALSE_CRITERIA : TRUE_CRITERIA;
        }
        
        crit.setExpression(newExpression);
        return crit;
    }

    /**
     * Note that this method assumes that rhs has already been evaluated/rewritten.
     * @param crit Function criteria
     * @return Rewritten criteria
     * @throws QueryValidatorException
     */
    private static CompareCriteria rewriteFunctionCriteria(CompareCriteria crit) throws QueryValidatorException {
        
        Function func = (Function) crit.getLeftExpression();
        
        // Arithmetic is tried for every operator. The other inversions below apply only to
        // = and <>.
        if (isArithmeticWithConstant(func)) {
            return rewriteArithmeticCriteria(crit);
        }
        
        // Check if function has arguments and the operator is = or <>
        Expression[] args = func.getArgs();
        if(args == null || args.length == 0 || (crit.getOperator() != CompareCriteria.EQ && crit.getOperator() != CompareCriteria.NE) ) {
            return crit;
        }

        // Check that functions are of special format
        String funcName = func.getName().toLowerCase();

        //special case for cast
        if (crit.getRightExpression() instanceof Constant && (funcName.equalsIgnoreCase("convert") || funcName.equalsIgnoreCase("cast"))) { //$NON-NLS-1$ //$NON-NLS-2$
            return rewriteConvertCriteria(crit);
        }
        return rewriteParseFormatCriteria(crit);
    }
    
    private static boolean isArithmeticWithConstant(Function func) {
        String name = func.getName();
        if(name.equals("+") || name.equals("-") || name.equals("*") || name.equals("/")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            Expression [] args = func.getArgs();
            // Assumes exactly two arguments, one of which is a constant.
            if(args[0] instanceof Constant || args[1] instanceof Constant) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * One zero for each numeric class, because compareTo needs a value of the same class.
     */
    private static Integer ZERO_INTEGER = new Integer(0);
    private static Double ZERO_DOUBLE = new Double(0.0d);
    private static Float ZERO_FLOAT = new Float(0.0f);
    private static Long ZERO_LONG = new Long(0L);
    private static BigInteger ZERO_BIG_INTEGER = new BigInteger("0"); //$NON-NLS-1$
    private static BigDecimal ZERO_BIG_DECIMAL = new BigDecimal("0"); //$NON-NLS-1$
    private static Short ZERO_SHORT = new Short((short)0);
    private static Byte ZERO_BYTE = new Byte((byte) 0);
    
    /** 
     * Each case transforms the expression, moves the constant to the right side of the criteria,
     * then re-runs rewriteFunctionCriteria to move things into place.
     * @param crit
     * @return Rewritten criteria
     * @throws QueryValidatorException
     */
    private static CompareCriteria rewriteArithmeticCriteria(CompareCriteria crit) throws QueryValidatorException {
        
        Expression originalLHS = crit.getLeftExpression();
        Expression originalRHS = crit.getRightExpression();
        Function func = (Function) originalLHS;
        String operator = func.getName();

        Expression [] args = func.getArgs();

        Constant constant = null;
        Expression otherSide = null;

        // A constant on the right works for all four operators. A constant on the left works only
        // for + and *, which commute, so 5 - x cannot be inverted here.
        if(args[1] instanceof Constant) {
            constant = (Constant) args[1];
            otherSide = args[0];
        } else if(operator.equals("+") || operator.equals("*")) { //$NON-NLS-1$ //$NON-NLS-2$
            constant = (Constant) args[0];
            otherSide = args[1];
        } else {
            // cannot find a constant to work with... return the original criteria instead
            return crit;
        }

        // Example: x + 5 op 10 becomes x op (10 - 5), which is x op 5.
        int critOperator = crit.getOperator();
        String newOperator = null;
        switch(operator.charAt(0)) {
            case '+':
                newOperator = "-"; break; //$NON-NLS-1$
            case '-':
                newOperator = "+"; break; //$NON-NLS-1$
            case '*':
                newOperator = "/"; break; //$NON-NLS-1$
            case '/':
                newOperator = "*"; break; //$NON-NLS-1$
            default:
        }

        Expression newExpression = null;
        
        FunctionDescriptor fd = null;
        FunctionLibrary fl = FunctionLibraryManager.getFunctionLibrary();
        fd = fl.findFunction(newOperator, 
                                                    new Class[] { originalRHS.getType(), constant.getType() });
        // With no inverse function for these argument types, the criteria is returned unchanged.
        if (fd == null){
            return crit;
        }
        // Integer division drops the remainder, so * and / are not inverted for integral types.
        Object constantValue = constant.getValue();
        if ((operator.equals("*") || operator.equals("/")) && (constantValue instanceof Integer || constantValue instanceof Long //$NON-NLS-1$ //$NON-NLS-2$
        		|| constantValue instanceof Short || constantValue instanceof Byte || constantValue instanceof BigInteger)) {
        	return crit;
        }

        // This branch exists because recursion can leave a function, not a constant, on the right
        // side.
        if ( originalRHS instanceof Constant ) {
            // evaluate directly when the right side is a constant
            Constant rightConstant = (Constant)originalRHS;
            try {
                Object result = fl.invokeFunction(fd, new Object[] { rightConstant.getValue(), constant.getValue() });
                newExpression = new Constant(result, fd.getReturnType());
            } catch (InvalidFunctionException e) {
                throw new QueryValidatorException(e, "ERR.015.009.0003", ExecutionPlugin.Util.getString("ERR.015.009.0003", e.getMessage())); //$NON-NLS-1$ 
            } catch (FunctionExecutionException e) {
                throw new QueryValidatorException(e, "ERR.015.009.0003", ExecutionPlugin.Util.getString("ERR.015.009.0003", e.getMessage())); //$NON-NLS-1$ 
            }
        } else {
            // otherwise build the inverse function
            newExpression = new Function(fd.getName(), new Expression[] {originalRHS, constant});
            ((Function)newExpression).setType(originalLHS.getType());
            ((Function)newExpression).setFunctionDescriptor(fd);
        }
        
        // Multiplying or dividing by a negative value reverses an ordering comparison. Example: x
        // * -2 < 10 becomes x > -5. = and <> are not affected.
        if( critOperator != CompareCriteria.EQ && critOperator != CompareCriteria.NE 
        		&& (newOperator.equals("*") || newOperator.equals("/")) ) { //$NON-NLS-1$ //$NON-NLS-2$
        	Object value = constant.getValue();
        	if (value != null) {
	    		//determine if the constant is negative
        		Class dataType = constant.getType();
				Comparable zeroVal = null;
				if(dataType.equals(DataTypeManager.DefaultDataClasses.INTEGER)) {
					zeroVal = ZERO_INTEGER;
				}else if(dataType.equals(DataTypeManager.DefaultDataClasses.DOUBLE)) {
					zeroVal = ZERO_DOUBLE;
				}else if(dataType.equals(DataTypeManager.DefaultDataClasses.FLOAT)) {
					zeroVal = ZERO_FLOAT;
				}else if(dataType.equals(DataTypeManager.DefaultDataClasses.LONG)) {
					zeroVal = ZERO_LONG;
				}else if(dataType.equals(DataTypeManager.DefaultDataClasses.BIG_INTEGER)) {
					zeroVal = ZERO_BIG_INTEGER;
				}else if(dataType.equals(DataTypeManager.DefaultDataClasses.BIG_DECIMAL)) {
					zeroVal = ZERO_BIG_DECIMAL;
				}else if(dataType.equals(DataTypeManager.DefaultDataClasses.SHORT)) {
					zeroVal = ZERO_SHORT;
				}else if(dataType.equals(DataTypeManager.DefaultDataClasses.BYTE)) {
					zeroVal = ZERO_BYTE;
				}else {
					// For other numeric types the sign cannot be checked. The criteria has not
					// been changed yet, so returning it undoes nothing.
					return crit;
				}
				//reverse the operator for a negative constant
				if (zeroVal.compareTo(value) > 0) {
					switch(critOperator){
			        	case CompareCriteria.LT: critOperator = CompareCriteria.GT; break;
			        	case CompareCriteria.GT: critOperator = CompareCriteria.LT; break;
			        	case CompareCriteria.LE: critOperator = CompareCriteria.GE; break;
			        	case CompareCriteria.GE: critOperator = CompareCriteria.LE; break;
					}
				}
        	}
        }
        
        crit.setLeftExpression(otherSide);
        crit.setRightExpression(newExpression);
        crit.setOperator(critOperator);

        // If new expression is function again -> rewrite again
        if (otherSide instanceof Function) {
            // Keeps peeling nested arithmetic. Example: (x * 2.0) + 1 = 7 becomes x * 2.0 = 6, then
            // x = 3.0.
            crit = rewriteFunctionCriteria(crit);
        }
        
        return crit;
    }

    /**
     * Transform the conversion criteria.
     * @param crit
     * @return Rewritten criteria
     * @throws QueryValidatorException
     */
    private static CompareCriteria rewriteConvertCriteria(CompareCriteria crit) throws QueryValidatorException {
        // Get function and description
        Function function = (Function) crit.getLeftExpression();
        // The caller guarantees a Constant on the right.
        Constant constant = (Constant) crit.getRightExpression();

        Expression firstArg = function.getArgs()[0];
        
        if(function.getArgs()[1] instanceof Constant) { // should be the type name arg
            // The target type name comes from the argument being converted, not from the second
            // argument.
            String typeName = DataTypeManager.getDataTypeName(firstArg.getType());
 
        	// Only a string constant compared to a non-null typed argument is converted
            if(firstArg.getType() != DataTypeManager.DefaultDataClasses.NULL && constant.getType() == DataTypeManager.DefaultDataClasses.STRING) { 

	            FunctionLibrary funcLibrary = FunctionLibraryManager.getFunctionLibrary();

	            // Find reverse conversion
	            FunctionDescriptor inverseDesc = null;
	            // Only a string constant is converted back, using the inverse conversion from
	            // string to the argument's type.
	            inverseDesc = funcLibrary.findConversion(constant.getType(), firstArg.getType());

	            if(inverseDesc != null) {
	            	//try and invert the expression
	                try {
	                    Object convertedValue = funcLibrary.invokeFunction(inverseDesc, new Object[] { constant.getValue(), typeName });
	                    crit.setRightExpression(new Constant(convertedValue, inverseDesc.getReturnType()));
	                    crit.setLeftExpression(firstArg);
	                } catch (InvalidFunctionException e) { 
	                    //some function that we can't handle
	                    String criteriaString = QueryPlugin.Util.getString("QueryRewriter.criteriaError", crit); //$NON-NLS-1$
	                    throw new QueryValidatorException(e, criteriaString);
	                } catch (FunctionExecutionException e) {
	                    //the constant is not convertible to the other side of the comparison
	                	// A constant that cannot take the argument's type can never match: =
	                	// is false and <> true, where the argument is not null, and unknown
	                	// where it is null, which is what arg <> arg and arg = arg give.
	                	return new CompareCriteria(firstArg, crit.getOperator() == CompareCriteria.EQ ? CompareCriteria.NE : CompareCriteria.EQ, firstArg);
	                } 

		            // Re-evaluate criteria - might require further rewrites
		            if (firstArg instanceof Function) {
		                return rewriteFunctionCriteria(crit);
		            } 
	            }
            }                        
        } 
        return crit;
    }
    
    /**
     * All values must be string constants that convert back to the argument's type. If any one
     * fails, the criteria is left exactly as it was.
     */
    private static InCriteria rewriteInConversion(InCriteria crit) throws QueryValidatorException {
        
        Function function = (Function) crit.getExpression();
        Expression firstArg = function.getArgs()[0];
        Expression secondArg = function.getArgs()[1];
        String typeName = DataTypeManager.getDataTypeName(firstArg.getType());

        // Loop through and convert each constant
        Iterator values = crit.getValues().iterator();
        // Converted values are collected here first. The criteria changes only at the end, once
        // every value has succeeded.
        Collection convertedValues = new ArrayList(crit.getValueCount());

        boolean doRewrite = true;
        try{
            while(values.hasNext()) {
                Object value = values.next();
                if(value instanceof Constant) {
                    Constant constant = (Constant) value;
                    Class conType = constant.getType();
                    // Here the second argument is the type name, so this requires the IN values to
                    // be strings.
                    if(!secondArg.getType().equals(conType) || !secondArg.getType().equals(DataTypeManager.DefaultDataClasses.STRING)) {
                        // quit the whole thing since it won't work
                        doRewrite = false;
                        break;
                    }
                    FunctionLibrary funcLibrary = FunctionLibraryManager.getFunctionLibrary();

                    // Find reverse conversion
                    FunctionDescriptor inverseDesc = funcLibrary.findConversion(conType, firstArg.getType());
                    
                    if (inverseDesc == null) {
		                doRewrite = false;
		                break;
	                }
                    Object newValue = funcLibrary.invokeFunction(inverseDesc, new Object[] { constant.getValue(), typeName });
                    convertedValues.add(new Constant(newValue, inverseDesc.getReturnType()));
                } else {
                    doRewrite = false;
                    break;
                }
            }
        } catch (InvalidFunctionException e) { 
            //some function that we can't handle
            String criteriaString = ExecutionPlugin.Util.getString("QueryRewriter.criteriaError", crit); //$NON-NLS-1$
            throw new QueryValidatorException(e, criteriaString);
        } catch (FunctionExecutionException e) {
            //the constant is not convertible to the other side of the comparison - can't meaningfully rewrite the query
            return crit;
        } 

        // Unlike the comparison form, a failed conversion keeps the IN as written instead of
        // folding it.
        if(doRewrite) {
            crit.setExpression(firstArg);
            crit.setValues(convertedValues);
        }
        
        return crit;
    }
    
    /**
     * Transform the parse/format criteria into a logical equivalent.
     * @param crit
     * @return Rewritten criteria
     * @throws QueryValidatorException
     */
    private static CompareCriteria rewriteParseFormatCriteria(CompareCriteria crit) throws QueryValidatorException {
        String reverseFunction;

        // Get function and description
        Function function = (Function) crit.getLeftExpression();
        // Example: parsedate(s, f) = d becomes s = formatdate(d, f), and the format direction
        // works the same way in reverse.
        String functionName = function.getName().toLowerCase();

        // Determine reverse format
        if(functionName.startsWith("parse")) {      //$NON-NLS-1$
            // The suffix after "parse" (5 characters) or "format" (6 characters) names the paired
            // function.
            String suffix = functionName.substring(5);
            reverseFunction = "format" + suffix;    //$NON-NLS-1$
        } else if(functionName.startsWith("format")) { //$NON-NLS-1$
            String suffix = functionName.substring(6);
            reverseFunction = "parse" + suffix; //$NON-NLS-1$
        } else {
            return crit;
        }

        Expression constant = crit.getRightExpression();

        // Check for constant as last arg
        Expression firstArg = function.getArgs()[0];
        Expression lastArg = function.getArgs()[1];
        // Can only be inverted when the format argument is a constant.
        if(lastArg instanceof Constant) {
            FunctionLibrary funcLibrary = FunctionLibraryManager.getFunctionLibrary();
            FunctionDescriptor inverseDesc = funcLibrary.findFunction(reverseFunction, new Class[] { constant.getType(), lastArg.getType() });

	        if (inverseDesc == null) {
	            return crit;
	        }
            //try and invert the expression
            try {
	            // A non-constant right side, which arithmetic recursion can leave, becomes a call
	            // to the inverse function.
	            if(constant instanceof Constant) {
	                Object convertedValue = funcLibrary.invokeFunction(inverseDesc, new Object[] { ((Constant)constant).getValue(), ((Constant)lastArg).getValue() });
	                crit.setRightExpression(new Constant(convertedValue, inverseDesc.getReturnType()));
	                crit.setLeftExpression(firstArg);
	            } else {
	                Function inverseFunction = new Function(inverseDesc.getName(), new Expression[] { constant, lastArg } );
                    inverseFunction.setType(firstArg.getType());
                    inverseFunction.setFunctionDescriptor(inverseDesc);
	                crit.setRightExpression(inverseFunction);
	                crit.setLeftExpression(firstArg);
	            }
            } catch (InvalidFunctionException e) { 
                //some function that we can't handle
                String criteriaString = QueryPlugin.Util.getString("QueryRewriter.criteriaError", crit); //$NON-NLS-1$
                throw new QueryValidatorException(e, criteriaString);
            } catch (FunctionExecutionException e) {
                //the format/parse is not valid - can't meaningfully rewrite the query
                String criteriaString = QueryPlugin.Util.getString("QueryRewriter.criteriaError", crit); //$NON-NLS-1$
                throw new QueryValidatorException(e, criteriaString);
            }
            // Re-evaluate criteria
            if (firstArg instanceof Function) {
                return rewriteFunctionCriteria(crit);
            } 
        }
        return crit;
    }
    
    /** 
     * Convert timestampCreate(date, time) = {ts '...'} to a compoundcriteria of 
     * date = {d '..'} and time={t '..'}
     */    
    private static Criteria normalizeTimestampCreate(CompareCriteria crit) {
        // Only = is split, and the constant may be on either side.
        if (crit.getOperator() != CompareCriteria.EQ) {
            return crit;
        }
        
        Expression leftExpr = crit.getLeftExpression();
        Expression rightExpr = crit.getRightExpression();
        
        Function funcExpr = null;
        Constant constantExpr = null;
      
        if ( leftExpr instanceof Function && rightExpr instanceof Constant) {
            funcExpr = (Function)leftExpr;
            constantExpr = (Constant)rightExpr;
        } else if (leftExpr instanceof Constant && rightExpr instanceof Function) {
            funcExpr = (Function)rightExpr;
            constantExpr = (Constant)leftExpr;
        } else {
            return crit;
        }
        
        // A constant with fractional seconds equals no timestampCreate value: it stays as it is.
        if ( !constantExpr.getType().equals(DataTypeManager.DefaultDataClasses.TIMESTAMP) ||  constantExpr.getValue() == null
            || ((Timestamp)constantExpr.getValue()).getNanos() != 0 ) {
            return crit;
        }

        if ( !funcExpr.getName().equalsIgnoreCase("timestampCreate") ) { //$NON-NLS-1$
            return crit;
        }
        
        // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff. Characters 0 to 9 are the date
        // and 11 to 18 the time.
        String stringDate = ((Timestamp)constantExpr.getValue()).toString();
        java.sql.Date dateVal = java.sql.Date.valueOf(stringDate.substring(0, 10));
        Time timeVal = Time.valueOf(stringDate.substring(11,19));
        Expression[] exprs = funcExpr.getArgs();

        CompareCriteria dateComp = new CompareCriteria(exprs[0], CompareCriteria.EQ, new Constant(dateVal, DataTypeManager.DefaultDataClasses.DATE));
        CompareCriteria timeComp = new CompareCriteria(exprs[1], CompareCriteria.EQ, new Constant(timeVal, DataTypeManager.DefaultDataClasses.TIME));
        
        return new CompoundCriteria(CompoundCriteria.AND, dateComp, timeComp);
    }
    
    /**
     * Convert the concat(formatDate(timestampCol, <format1>), formatTime(timestampCol, <format2>)) = '...' to native JDBC Date and Time criteria. 
     * @param crit
     */
    private static Criteria rewriteConcatDates(CompareCriteria crit) {
        if (crit.getOperator() != CompareCriteria.EQ) {
            return crit;
        }
        
        Expression leftExpr = crit.getLeftExpression();
        Expression rightExpr = crit.getRightExpression();
        
        Function funcExpr = null;
        Constant constantExpr = null;
      
        if ( leftExpr instanceof Function && rightExpr instanceof Constant) {
            funcExpr = (Function)leftExpr;
            constantExpr = (Constant)rightExpr;
        } else if (leftExpr instanceof Constant && rightExpr instanceof Function) {
            funcExpr = (Function)rightExpr;
            constantExpr = (Constant)leftExpr;
        } else {
            return crit;
        }
        
        if ( !constantExpr.getType().equals(DataTypeManager.DefaultDataClasses.STRING) || constantExpr.getValue() == null ) {
            return crit;
        }
        
        // Accepts both the concat function and the || operator.
        if ( !funcExpr.getName().equalsIgnoreCase("concat") && !funcExpr.getName().equals("||") ) { //$NON-NLS-1$ //$NON-NLS-2$
            return crit;
        }
        
        Expression[] exprs = funcExpr.getArgs();
        if ( !(exprs[0] instanceof Function) || (!(exprs[1] instanceof Function) )) {
            return crit;
        }
        
        Function formatDate = (Function)exprs[0];
        Function formatTime = (Function)exprs[1];
        
        if ( !formatDate.getName().equalsIgnoreCase("formatdate") || !formatTime.getName().equalsIgnoreCase("formattime") ) { //$NON-NLS-1$ //$NON-NLS-2$
            return crit;
        }
        
        if ( !(formatDate.getArgs()[1] instanceof Constant) || !(formatTime.getArgs()[1] instanceof Constant)) {
            return crit;
        }
        
        String formatD = (String)((Constant)formatDate.getArgs()[1]).getValue();
        String formatT = (String)((Constant)formatTime.getArgs()[1]).getValue();
 
        if ( formatD == null || formatT == null ) {
            return crit;
        }

        String stringTimestamp = (String)constantExpr.getValue(); 
        // The combined formats are parsed with no separator, so the string must be exactly as long
        // as both patterns together. Example: 'yyyy-MM-dd' (10) plus 'HH:mm' (5) needs 15
        // characters.
        if ( stringTimestamp.length() != formatD.length()+formatT.length() ) {
            return crit;
        }
        
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(formatD + formatT);
            java.util.Date ts = sdf.parse(stringTimestamp);
        
            // Build left and right criteria
            Constant dateConstant = new Constant(TimestampWithTimezone.createDate(ts));
            CompareCriteria left = new CompareCriteria(formatDate.getArgs()[0], CompareCriteria.EQ, dateConstant);
            
            Constant timeConstant = new Constant(TimestampWithTimezone.createTime(ts));
            CompareCriteria right = new CompareCriteria(formatTime.getArgs()[0], CompareCriteria.EQ, timeConstant);
            
            return new CompoundCriteria(CompoundCriteria.AND, left, right);
        } catch (ParseException e) {
            // A string that does not fit the pattern leaves the criteria unchanged.
            return crit;
        }

    }

    private static Criteria rewriteLikeCriteria(LikeCriteria crit, Command parent, CommandContext context) throws QueryValidatorException {
        Expression left = rewriteExpressionNode(crit.getLeftExpression(), parent, context);
        crit.setLeftExpression(left);
        Expression right = rewriteExpressionNode(crit.getRightExpression(), parent, context);
        crit.setRightExpression(right);
        // Check for null constants
        if ( isNullConstant(crit.getLeftExpression()) || isNullConstant(crit.getRightExpression()) ) {
            return UNKNOWN_CRITERIA;
        } 
        //drop the escape character when the pattern does not contain it
        if ( crit.getEscapeChar() != 0 ) {
        	// The null check above ensures the pattern value here is not null. Escape character 0
        	// means no escape.
        	Expression pattern = crit.getRightExpression();
        	if (pattern instanceof Constant) {
	        	Constant c = (Constant)pattern; 
	        	if (c.getType().equals(DataTypeManager.DefaultDataClasses.STRING)) {
	        		if (((String)c.getValue()).indexOf(crit.getEscapeChar()) < 0) {
	        			crit.setEscapeChar((char)0);
	        		}
	        	}
        	}
        }
        return crit;
    }

    private static Criteria rewriteInCriteria(InCriteria crit, Command parent, CommandContext context) throws QueryValidatorException {
        crit.setExpression(rewriteExpressionNode(crit.getExpression(), parent, context));
        
        Collection rhs = crit.getValues();
        // Rewritten values are deduplicated in order. Example: x IN (5, 5) keeps one value and
        // becomes the comparison x = 5.
        Collection newValues = new LinkedHashSet(rhs.size()); 
        
        Iterator rhsIter = rhs.iterator();
        while (rhsIter.hasNext()) {
        	Expression expr = (Expression) rhsIter.next();
        	expr = rewriteExpressionNode(expr, parent, context);
            newValues.add(expr);
        }
        crit.setValues(newValues);

        if(newValues.size() == 1) {
            Expression value = (Expression) newValues.iterator().next();
            // A value that holds references is not turned into a comparison.
            if(ReferenceCollector.getReferences(value).size() == 0) {
                return rewriteCompareCriteria(new CompareCriteria(crit.getExpression(), crit.isNegated()?CompareCriteria.NE:CompareCriteria.EQ, value), parent, context);
            }
        }

        // Check if LHS is conversion function
        if(crit.getExpression() instanceof Function) {
            // Conversion values are inverted only when every value is a constant.
            Function function = (Function) crit.getExpression();
            // Check for function to try to convert each
            Expression[] args = function.getArgs();
            if(args != null && args.length > 0) {
                String funcName = function.getName();
                if(funcName.equalsIgnoreCase("convert") || funcName.equalsIgnoreCase("cast")) { //$NON-NLS-1$ //$NON-NLS-2$
                    // Check that all values are constants
                    Iterator values = crit.getValues().iterator();
                    while(values.hasNext()) {
                        Object value = values.next();
                        if(!(value instanceof Constant)) {
                            return crit;
                        }
                    }
                    // All values are constants - try to invert
                    crit = rewriteInConversion(crit);
                }
            }
        }
        
        return crit;
    }

	public static Expression rewriteExpression(final Expression expression, CommandContext context) throws QueryValidatorException {
		return rewriteExpressionNode(expression, null, context);
	}
    
    /**
     * Only functions and the two CASE forms change. Anything else, including null, is returned as
     * is, and buildCaseResult relies on this for a missing ELSE.
     */
    public static Expression rewriteExpressionNode(Expression expression, Command parent, CommandContext context) throws QueryValidatorException {
        if (expression instanceof Function) {
        	return rewriteFunctionNode((Function) expression, parent, context);
        } else if (expression instanceof CaseExpression) {
        	return rewriteCaseExpression((CaseExpression)expression, parent, context);
        } else if (expression instanceof SearchedCaseExpression) {
        	return rewriteSearchedCaseExpression((SearchedCaseExpression)expression, parent, context);
        }
        
    	return expression;
    }
    
    public static Expression rewriteFunction(final Function function, CommandContext context)
    throws QueryValidatorException {
    	return rewriteFunctionNode(function, null, context);
    }    
    
    public static Expression rewriteFunctionNode(final Function function, Command parent, CommandContext context)
    throws QueryValidatorException {
        final Expression[] args = function.getArgs();
        final Expression[] newArgs = new Expression[args.length];
        // Arguments are rewritten first, so folding below sees constants produced by nested calls.
        for(int i=0; i<args.length; i++) {
            newArgs[i] = rewriteExpressionNode(args[i], parent, context); 
        }
        function.setArgs(newArgs);

        // Special case for conversion to the same type
        if((function.getName().equalsIgnoreCase("convert") || function.getName().equalsIgnoreCase("cast")) && newArgs[1] instanceof Constant) { //$NON-NLS-1$ //$NON-NLS-2$
	        // Assumes convert and cast always have a type-name second argument. Converting to the
	        // type the value already has is dropped.
	        Class outputClass = newArgs[0].getType();
	        Class targetClass = DataTypeManager.getDataTypeClass((String)((Constant)newArgs[1]).getValue());
	        if(outputClass != null && targetClass != null) {
	        	if( outputClass.equals(targetClass) ) {
	                return newArgs[0];
	            }
	        }
        }
        
        if (function.getName().equalsIgnoreCase("decodestring") || function.getName().equalsIgnoreCase("decodeinteger")) { //$NON-NLS-1$ //$NON-NLS-2$
        	return rewriteDecodeFunction(function);
        }
        
        // A fully evaluatable call is folded into a constant of the function's type. When a
        // context is present, evaluation uses it.
        if (EvaluationUtil.isEvaluatable(function, true)) {
        	try {
        		Object value = null;
        		if (context == null) {
        			value = ExpressionEvaluator.evaluate(function, null, null);
        		} else {
        			value = ExpressionEvaluator.evaluateInContext(function, null, null, null, context);
        		}
        		return new Constant(value, function.getType());
        	} catch (ExpressionEvaluationException e) {
        		String name = function.getName();
        	    if(name.equalsIgnoreCase("convert") || name.equalsIgnoreCase("cast")) { //$NON-NLS-1$ //$NON-NLS-2$
		            Expression expr = newArgs[0];
		            String srcType = DataTypeManager.getDataTypeName(newArgs[0].getType());
		            String tgtType = (String) ((Constant)newArgs[1]).getValue();
		            throw new QueryValidatorException(e, "ERR.015.009.0004", ExecutionPlugin.Util.getString("ERR.015.009.0004", new Object[] {name, expr, srcType, tgtType})); //$NON-NLS-1$
	            }
        		throw new QueryValidatorException(e, e.getMessage());
        	} catch (BrabeLiaComponentException e) {
        		throw new QueryValidatorException(e, "ERR.015.009.0005", ExecutionPlugin.Util.getString("ERR.015.009.0005", function)); //$NON-NLS-1$
			}
        } else if (FunctionAnalyzer.isDeterministic(function) && SymbolCollector.getSymbols(function).isEmpty()) {
        	// A deterministic call with no symbols and only constant arguments is not folded now.
        	// It is deferred with code 0.
        	for (int i = 0; i < newArgs.length; i++) {
				if (!EvaluationUtil.isConstant(newArgs[i], true)) {
					return function;
				}
			}
        	return new DeferredExpression(0, function);  
        }

        return function;
    }

    /**
     * Turns decode into a CASE. Example: decodestring(x, 'a,1,b,2,z') becomes CASE x WHEN a THEN 1
     * WHEN b THEN 2 ELSE z. Arguments 1 and 2 must be string constants.
     */
    private static Expression rewriteDecodeFunction(final Function function) {
    	Expression[] args = function.getArgs();

        // Retrieve the expressions and return caseExpr
        // get the order string
        String orderStr = (String) ((Constant)args[1]).getValue();
        // Get the delimiter
        String delim = ","; //$NON-NLS-1$
        // The delimiter is a comma unless a third argument is given.
        if (args.length == 3) {
        	delim = (String) ((Constant)args[2]).getValue();
        }        

        List expressions = new ArrayList();
        List values = new ArrayList();
        
        Constant lastValue = null;
        
        // StringTokenizer skips empty tokens, so repeated delimiters do not make empty values.
        StringTokenizer tokens = new StringTokenizer(orderStr, delim);
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken().trim();
            Object tokenObj = FunctionMethods.convertString(token);
            if (tokens.hasMoreTokens()) {
                token = tokens.nextToken().trim();
                Object valueObj = FunctionMethods.convertString(token);
                expressions.add(new Constant(tokenObj));
                values.add(new Constant(valueObj));
            } else {
                lastValue = new Constant(tokenObj); 
            }
        }
                
        CaseExpression caseExpr = new CaseExpression(args[0], expressions, values);
        // With an even token count there is no default, and the ELSE returns the input unchanged.
        if (lastValue != null) {
        	caseExpr.setElseExpression(lastValue);
        } else {
        	//the expression itself
        	caseExpr.setElseExpression(args[0]);
        }
        caseExpr.setCaseType(function.getType());
        return caseExpr;
    }

	private static Expression rewriteCaseExpression(final CaseExpression expression, Command parent, CommandContext context)
	    throws QueryValidatorException {
	    
		Expression rewrittenCaseExpr = rewriteExpressionNode(expression.getExpression(), parent, context);
		expression.setExpression(rewrittenCaseExpr);

		//determine whether to attempt to rewrite the whens
		boolean rewriteWhens = false;
		// WHEN folding is tried only when the CASE operand is constant.
		rewriteWhens = EvaluationUtil.isEvaluatable(rewrittenCaseExpr, true);
		
		int whenCount = expression.getWhenCount();
		ArrayList whenExpressions = new ArrayList(whenCount);
		ArrayList thenExpressions = new ArrayList(whenCount);
		for(int i = 0; i < whenCount; i++) {		
			Expression whenExpr = rewriteExpressionNode(expression.getWhenExpression(i), parent, context);
			//don't evaluate the case if the when is not a constant
			if (rewriteWhens && EvaluationUtil.isEvaluatable(whenExpr, true)) {
				CompareCriteria sc = new CompareCriteria(rewrittenCaseExpr, CompareCriteria.EQ, whenExpr);
				try {
					// The first constant WHEN equal to the operand decides the result. WHENs that
					// are not equal are dropped.
					if (!CriteriaEvaluator.evaluate(sc, null, null)) {
						continue;
					}
					return rewriteExpressionNode(expression.getThenExpression(i), parent, context);
				} catch (Exception e) {
					// Once a WHEN cannot be decided, every later WHEN is kept, so earlier branches
					// keep their precedence.
					rewriteWhens = false;
				}
			} else {
				rewriteWhens = false;
			}
			whenExpressions.add(whenExpr);
			thenExpressions.add(rewriteExpressionNode(expression.getThenExpression(i), parent, context));
		}
		
		return buildCaseResult(expression, parent, context, whenCount, whenExpressions, thenExpressions);
	}

	/**
	 * Shared end step for both CASE forms. The whenCount argument is not read.
	 */
	private static Expression buildCaseResult(final AbstractCaseExpression caseBase, Command parent, CommandContext context,
			int whenCount, ArrayList whenExpressions, ArrayList thenExpressions)
			throws QueryValidatorException {
		Expression elseExpr = rewriteExpressionNode(caseBase.getElseExpression(), parent, context);
		caseBase.setElseExpression(elseExpr);
		elseExpr = caseBase.getElseExpression();
		
		// Every WHEN was dropped, so the ELSE is the result, or a null constant typed as the CASE
		// when there is no ELSE.
		if(whenExpressions.size() == 0) {
			if (elseExpr == null) {
				return new Constant(null, caseBase.getType()); //always type the null
			}
			return elseExpr;
		}

		caseBase.setWhen(whenExpressions, thenExpressions);
		
		// Example: CASE WHEN c THEN 1 ELSE 1 END reduces to 1.
		if(elseExpr != null) {
			//if every remaining then expression equals the else expression, the else is the result
			boolean allThensSame = true;
			for(int i = 0; i < thenExpressions.size(); i++) {
				if(!thenExpressions.get(i).equals(elseExpr)) {
					allThensSame = false;
					break;
				}
			}
			if(allThensSame) {
				return elseExpr;
			}
		}
		
		return caseBase;
	}

	private static Expression rewriteSearchedCaseExpression(final SearchedCaseExpression expression, Command parent, CommandContext context)
	    throws QueryValidatorException {	    
	   
		int whenCount = expression.getWhenCount();
		ArrayList whenExpressions = new ArrayList(whenCount);
		ArrayList thenExpressions = new ArrayList(whenCount);
		// Folding starts enabled, because each WHEN is itself a criteria and can become constant.
		boolean rewriteWhens = true;
		
		for(int i = 0; i < whenCount; i++) {	
			Criteria crit = rewriteCriteria(expression.getWhenCriteria(i), parent, context);
			
			//don't evaluate the case if the when is not a constant
			if (rewriteWhens && EvaluationUtil.isEvaluatable(crit, true)) {
				try {
					if (!CriteriaEvaluator.evaluate(crit, null, null)) {
						continue;
					}
					return rewriteExpressionNode(expression.getThenExpression(i), parent, context);
				} catch (Exception e) {
					rewriteWhens = false;
				}
			} else {
				rewriteWhens = false;
			}		
			whenExpressions.add(crit);
			thenExpressions.add(rewriteExpressionNode(expression.getThenExpression(i), parent, context));
		}		
		return buildCaseResult(expression, parent, context, whenCount, whenExpressions, thenExpressions);
	}	
    
	private static Command rewriteStoredProcedure(StoredProcedure procedure, Command parent, QueryMetadataInterface metadata, CommandContext context) throws QueryValidatorException {
		// Marked unresolved before evaluation. Any failure is raised again as
		// QueryValidatorException with the same message.
		procedure.setResolved(false);
		
		try {
			EvaluationUtil.evaluateCommand(procedure, false, false, context);
		} catch (Exception e) {
			throw new QueryValidatorException(e, e.getMessage());
		}
		
		List subCommands = procedure.getSubCommands();
		
		// Only the first sub-command is rewritten, with no parent, and stored back into the same
		// list.
		if (subCommands.size() > 0) {
			subCommands.set(0, rewriteTree((Command) procedure.getSubCommands().get(0), null,  metadata,  context));
		}
		return procedure;		
	}
	
	private static Insert rewriteInsert(Insert insert, Command parent, CommandContext context) 
	    throws QueryValidatorException {
	    
	    List rawItems = insert.getValues();
	    List newSymbols = new ArrayList(rawItems.size());
	    Iterator rawSymbolIter = rawItems.iterator();
	    while(rawSymbolIter.hasNext()) {
	        Expression rawSymbol = (Expression) rawSymbolIter.next();
	        newSymbols.add(rewriteExpressionNode(rawSymbol, parent, context));
	    }
	    insert.setValues(newSymbols);
	    // the groups that its query reads (a procedure's #t) are registered as a query's are
	    if (parent != null && parent.getType() == Command.TYPE_UPDATE_PROCEDURE && insert.getQueryExpression() != null) {
	        ((CreateUpdateProcedureCommand)parent).addElements(GroupCollector.getGroups(insert.getQueryExpression(), true));
	    }
	    return insert;
	}
	
	private static Update rewriteUpdate(Update update, Command parent, CommandContext context)
	    throws QueryValidatorException {
	    
	    // Rewrite all of the expressions
	    Iterator changeIter = update.getChanges().iterator();
	    while(changeIter.hasNext()) {
	        CompareCriteria change = (CompareCriteria) changeIter.next();
	        // Only the assigned values are rewritten. The target columns stay as written.
	        Expression newValue = rewriteExpressionNode(change.getRightExpression(), parent, context);
	        change.setRightExpression(newValue);
	    }
	    
	    // rewrite criteria
        Criteria crit = update.getCriteria();
        
        if (crit != null) {
            // The updated group is registered with an enclosing CreateUpdateProcedureCommand before its criteria is
            // rewritten.
            if (parent != null && parent.getType() == Command.TYPE_UPDATE_PROCEDURE) {
				CreateUpdateProcedureCommand procedure = (CreateUpdateProcedureCommand)parent;
				Collection elements = new ArrayList(1);
				elements.add(update.getGroup());
				procedure.addElements(elements);
			}
        	
			update.setCriteria(rewriteCriteria(crit, parent, context));
        }
	    
	    return update;
	}
	
	private static Delete rewriteDelete(Delete delete, Command parent, CommandContext context)
	    throws QueryValidatorException {	    
	    Criteria crit = delete.getCriteria();
	    
	    if (crit != null) {
            // Registers the group with an enclosing CreateUpdateProcedureCommand, as for updates.
            if (parent != null && parent.getType() == Command.TYPE_UPDATE_PROCEDURE) {
				CreateUpdateProcedureCommand procedure = (CreateUpdateProcedureCommand)parent;
				Collection elements = new ArrayList(1);
				elements.add(delete.getGroup());
				procedure.addElements(elements);
			}
			delete.setCriteria(rewriteCriteria(crit, parent, context));
        }
	    
	    return delete;	    
	}
	
	private static Limit normalizeLimit(Limit rowLimit) {
	    //a negative row limit (no limit) with no or a zero offset is dropped; a zero row limit returns no rows
		if (rowLimit.getRowLimit() instanceof Constant 
				&& ((Integer)((Constant)rowLimit.getRowLimit()).getValue()).intValue() < 0
				&& (rowLimit.getOffset() == null 
					|| (rowLimit.getOffset() instanceof Constant 
							&& ((Constant)rowLimit.getOffset()).getValue().equals(new Integer(0))))) {
			// Returning null makes rewriteQuery remove the limit.
			rowLimit = null;
		}
		return rowLimit;
	}
		
}

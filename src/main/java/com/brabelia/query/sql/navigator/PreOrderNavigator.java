/*
 * Walks a tree of query language objects depth first, handing each node to the visitor before any
 * of its children. getChildren is the one table of what counts as a child for each node type and
 * in what order; walk calls it per node and recurses. The deep flag decides only whether subquery
 * commands are entered; commands held by loop, command and INSERT parts are children either way.
 */
package com.brabelia.query.sql.navigator;

import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.BetweenCriteria;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.CompoundCriteria;
import com.brabelia.query.sql.lang.Delete;
import com.brabelia.query.sql.lang.ExistsCriteria;
import com.brabelia.query.sql.lang.FromClause;
import com.brabelia.query.sql.lang.GroupBy;
import com.brabelia.query.sql.lang.GroupReference;
import com.brabelia.query.sql.lang.InCriteria;
import com.brabelia.query.sql.lang.Insert;
import com.brabelia.query.sql.lang.Into;
import com.brabelia.query.sql.lang.IsNullCriteria;
import com.brabelia.query.sql.lang.JoinPredicate;
import com.brabelia.query.sql.lang.LikeCriteria;
import com.brabelia.query.sql.lang.Limit;
import com.brabelia.query.sql.lang.NotCriteria;
import com.brabelia.query.sql.lang.OrderBy;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.Select;
import com.brabelia.query.sql.lang.SetQuery;
import com.brabelia.query.sql.lang.StoredProcedure;
import com.brabelia.query.sql.lang.SubqueryCompareCriteria;
import com.brabelia.query.sql.lang.SubqueryFromClause;
import com.brabelia.query.sql.lang.SubquerySetCriteria;
import com.brabelia.query.sql.lang.Update;
import com.brabelia.query.sql.proc.AssignmentStatement;
import com.brabelia.query.sql.proc.Block;
import com.brabelia.query.sql.proc.CommandStatement;
import com.brabelia.query.sql.proc.CreateUpdateProcedureCommand;
import com.brabelia.query.sql.proc.CriteriaSelector;
import com.brabelia.query.sql.proc.ExpressionStatement;
import com.brabelia.query.sql.proc.HasCriteria;
import com.brabelia.query.sql.proc.IfStatement;
import com.brabelia.query.sql.proc.LoopStatement;
import com.brabelia.query.sql.proc.TranslateCriteria;
import com.brabelia.query.sql.proc.WhileStatement;
import com.brabelia.query.sql.symbol.AbstractCaseExpression;
import com.brabelia.query.sql.symbol.AliasSymbol;
import com.brabelia.query.sql.symbol.CaseExpression;
import com.brabelia.query.sql.symbol.DeferredExpression;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.symbol.MultiValueSymbol;
import com.brabelia.query.sql.symbol.ScalarSubquery;
import com.brabelia.query.sql.symbol.SearchedCaseExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Walks a language object tree in pre-order: a node is visited before its children. Commands
 * nested in criteria, expressions and FROM items (subqueries) are walked only when deep.
 */
public class PreOrderNavigator {

    /**
     * Shared across the whole walk; besides the deep flag it is the only state, so one navigator
     * can walk several trees.
     */
    private final LanguageVisitor visitor;
    private final boolean deep;

    public PreOrderNavigator(LanguageVisitor visitor, boolean deep) {
        this.visitor = visitor;
        this.deep = deep;
    }

    /** Walks the object and everything in it, subqueries included. */
    public static void doVisit(Object languageObject, LanguageVisitor visitor) {
        // The cast means a non-language object fails here with a ClassCastException; a null passes
        // the cast and walk returns at once.
        new PreOrderNavigator(visitor, true).walk((LanguageObject)languageObject);
    }

    /** Walks the object; subqueries only when deep. */
    public static void doVisit(Object languageObject, LanguageVisitor visitor, boolean deep) {
        new PreOrderNavigator(visitor, deep).walk((LanguageObject)languageObject);
    }

    public void walk(LanguageObject obj) {
        // Checked on entry so a null child, or an abort raised by an earlier node, stops this
        // branch before the visitor is called.
        if (obj == null || visitor.shouldAbort()) {
            return;
        }
        // The node is visited before its children are looked up, so a visitor that changes the
        // node's parts changes which children get walked.
        obj.acceptVisitor(visitor);
        List children = getChildren(obj, deep);
        // Abort is rechecked before each sibling: once the visitor asks to stop, the remaining
        // siblings are skipped and every caller up the recursion ends its loop the same way.
        for (int i = 0; i < children.size() && !visitor.shouldAbort(); i++) {
            walk((LanguageObject)children.get(i));
        }
    }

    /**
     * The direct children of a language object, in the order they are written; the commands of
     * subqueries only when deep. Null parts are left out.
     */
    public static List getChildren(LanguageObject obj, boolean deep) {
        // A fresh list is built each call, so callers may change it without changing the object;
        // live child lists are copied into it with addAll.
        List c = new ArrayList();
        // Branches are tried in order and only the first matching type is used, so a subtype of an
        // earlier type takes the earlier branch.
        if (obj instanceof Query) {
            Query q = (Query)obj;
            // Clause order follows the SQL text: SELECT, INTO, FROM, WHERE, GROUP BY, HAVING,
            // ORDER BY, LIMIT, OPTION; absent clauses arriving as null are dropped at the end.
            add(c, q.getSelect(), q.getInto(), q.getFrom(), q.getCriteria(), q.getGroupBy(), q.getHaving(), q.getOrderBy(), q.getLimit(), q.getOption());
        } else if (obj instanceof SetQuery) {
            SetQuery q = (SetQuery)obj;
            c.addAll(q.getQueries());
            add(c, q.getOrderBy(), q.getLimit(), q.getOption());
        } else if (obj instanceof Insert) {
            Insert i = (Insert)obj;
            add(c, i.getGroup());
            c.addAll(i.getVariables());
            c.addAll(i.getValues());
            // The source query is a direct part of the INSERT, so it is walked whether deep is set
            // or not.
            add(c, i.getQueryExpression(), i.getOption());
        } else if (obj instanceof Update) {
            Update u = (Update)obj;
            add(c, u.getGroup());
            c.addAll(u.getChanges());
            add(c, u.getCriteria(), u.getOption());
        } else if (obj instanceof Delete) {
            add(c, ((Delete)obj).getGroup(), ((Delete)obj).getCriteria(), ((Delete)obj).getOption());
        } else if (obj instanceof StoredProcedure) {
            c.addAll(((StoredProcedure)obj).getParameters());
            add(c, ((StoredProcedure)obj).getOption());
        } else if (obj instanceof CreateUpdateProcedureCommand) {
            add(c, ((CreateUpdateProcedureCommand)obj).getBlock());
        } else if (obj instanceof Select) {
            c.addAll(((Select)obj).getSymbols());
        } else if (obj instanceof FromClause) {
            c.addAll(((FromClause)obj).getClauses());
        } else if (obj instanceof GroupReference) {
            add(c, ((GroupReference)obj).getGroup());
        } else if (obj instanceof SubqueryFromClause) {
            // When deep, the subquery is walked before the alias group, so the visitor sees the
            // inner command first.
            if (deep) {
                add(c, ((SubqueryFromClause)obj).getCommand());
            }
            add(c, ((SubqueryFromClause)obj).getGroupSymbol());
        } else if (obj instanceof JoinPredicate) {
            JoinPredicate j = (JoinPredicate)obj;
            add(c, j.getLeftClause(), j.getRightClause());
            // The join criteria list may be null, so it is added only when present.
            if (j.getJoinCriteria() != null) {
                c.addAll(j.getJoinCriteria());
            }
        } else if (obj instanceof OrderBy) {
            c.addAll(((OrderBy)obj).getVariables());
        } else if (obj instanceof GroupBy) {
            c.addAll(((GroupBy)obj).getSymbols());
        } else if (obj instanceof Limit) {
            add(c, ((Limit)obj).getOffset(), ((Limit)obj).getRowLimit());
        } else if (obj instanceof Into) {
            add(c, ((Into)obj).getGroup());
        } else if (obj instanceof CompoundCriteria) {
            c.addAll(((CompoundCriteria)obj).getCriteria());
        } else if (obj instanceof NotCriteria) {
            add(c, ((NotCriteria)obj).getCriteria());
        } else if (obj instanceof CompareCriteria) {
            add(c, ((CompareCriteria)obj).getLeftExpression(), ((CompareCriteria)obj).getRightExpression());
        } else if (obj instanceof BetweenCriteria) {
            BetweenCriteria b = (BetweenCriteria)obj;
            add(c, b.getExpression(), b.getLowerExpression(), b.getUpperExpression());
        } else if (obj instanceof InCriteria) {
            add(c, ((InCriteria)obj).getExpression());
            c.addAll(((InCriteria)obj).getValues());
        } else if (obj instanceof LikeCriteria) {
            add(c, ((LikeCriteria)obj).getLeftExpression(), ((LikeCriteria)obj).getRightExpression());
        } else if (obj instanceof IsNullCriteria) {
            add(c, ((IsNullCriteria)obj).getExpression());
        } else if (obj instanceof SubquerySetCriteria) {
            add(c, ((SubquerySetCriteria)obj).getExpression());
            // Without deep only the tested expression is a child and the subquery is not entered.
            if (deep) {
                add(c, ((SubquerySetCriteria)obj).getCommand());
            }
        } else if (obj instanceof ExistsCriteria) {
            if (deep) {
                add(c, ((ExistsCriteria)obj).getCommand());
            }
        } else if (obj instanceof SubqueryCompareCriteria) {
            add(c, ((SubqueryCompareCriteria)obj).getLeftExpression());
            if (deep) {
                add(c, ((SubqueryCompareCriteria)obj).getCommand());
            }
        } else if (obj instanceof HasCriteria) {
            add(c, ((HasCriteria)obj).getSelector());
        } else if (obj instanceof TranslateCriteria) {
            add(c, ((TranslateCriteria)obj).getSelector());
            if (((TranslateCriteria)obj).hasTranslations()) {
                c.addAll(((TranslateCriteria)obj).getTranslations());
            }
        } else if (obj instanceof CriteriaSelector) {
            c.addAll(((CriteriaSelector)obj).getElements());
        } else if (obj instanceof Function) {
            c.addAll(Arrays.asList(((Function)obj).getArgs()));
        } else if (obj instanceof ExpressionSymbol) {
            add(c, ((ExpressionSymbol)obj).getExpression());
        } else if (obj instanceof AliasSymbol) {
            add(c, ((AliasSymbol)obj).getSymbol());
        } else if (obj instanceof ElementSymbol) {
            // an element's group is not a child
        } else if (obj instanceof MultiValueSymbol) {
            if (((MultiValueSymbol)obj).getElementSymbols() != null) {
                c.addAll(((MultiValueSymbol)obj).getElementSymbols());
            }
        } else if (obj instanceof AbstractCaseExpression) {
            AbstractCaseExpression ace = (AbstractCaseExpression)obj;
            // A simple CASE has an operand tested against each WHEN; a searched CASE has none, so
            // the operand is added only here.
            if (obj instanceof CaseExpression) {
                add(c, ((CaseExpression)obj).getExpression());
            }
            // Any case expression that is not a CaseExpression is cast to SearchedCaseExpression,
            // so a third subtype would fail here.
            List whens = obj instanceof CaseExpression ? ((CaseExpression)obj).getWhen() : ((SearchedCaseExpression)obj).getWhen();
            // WHEN and THEN are interleaved, then ELSE: for two branches the children are WHEN1,
            // THEN1, WHEN2, THEN2, ELSE, with ELSE dropped if null.
            for (int i = 0; i < whens.size(); i++) {
                c.add(whens.get(i));
                c.add(ace.getThenExpression(i));
            }
            add(c, ace.getElseExpression());
        } else if (obj instanceof ScalarSubquery) {
            if (deep) {
                add(c, ((ScalarSubquery)obj).getCommand());
            }
        } else if (obj instanceof DeferredExpression) {
            add(c, ((DeferredExpression)obj).getFunction());
        } else if (obj instanceof Block) {
            c.addAll(((Block)obj).getStatements());
        } else if (obj instanceof IfStatement) {
            IfStatement s = (IfStatement)obj;
            add(c, s.getCondition(), s.getIfBlock(), s.getElseBlock());
        } else if (obj instanceof WhileStatement) {
            add(c, ((WhileStatement)obj).getCondition(), ((WhileStatement)obj).getBlock());
        } else if (obj instanceof LoopStatement) {
            // The loop's command and body are direct statement parts, walked deep or not; only
            // subqueries depend on deep.
            add(c, ((LoopStatement)obj).getCommand(), ((LoopStatement)obj).getBlock());
        } else if (obj instanceof CommandStatement) {
            add(c, ((CommandStatement)obj).getCommand());
        } else if (obj instanceof AssignmentStatement) {
            add(c, ((AssignmentStatement)obj).getVariable(), ((AssignmentStatement)obj).getExpression());
        } else if (obj instanceof ExpressionStatement) {
            add(c, ((ExpressionStatement)obj).getExpression());
        }
        // List.remove(Object) drops one null per call and returns true while one was found, so the
        // loop ends once none remains; this removes both nulls passed to add and any inside copied
        // child lists.
        while (c.remove(null)) {
            // drop the parts that are not there
        }
        return c;
    }

    /**
     * Adds all arguments, nulls included; getChildren strips the nulls afterwards, which lets
     * callers pass optional parts without checks.
     */
    private static void add(Collection c, Object... objs) {
        c.addAll(Arrays.asList(objs));
    }
}

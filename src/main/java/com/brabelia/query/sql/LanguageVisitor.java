/*
 * Double-dispatch base for the language model. Each node's acceptVisitor calls the visit overload
 * for its own class, and every overload here is empty, so a subclass overrides only the node kinds
 * it acts on and all others pass without effect. The overloads cover symbols and expressions,
 * criteria, commands, clauses and procedure statements. Visit methods do no traversal of their
 * own: children are reached only if a walker calls acceptVisitor on them. The one shared state is
 * the abort flag, which a subclass sets and a walker reads.
 */
package com.brabelia.query.sql;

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
import com.brabelia.query.sql.lang.Option;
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
import com.brabelia.query.sql.proc.BreakStatement;
import com.brabelia.query.sql.proc.CommandStatement;
import com.brabelia.query.sql.proc.CreateUpdateProcedureCommand;
import com.brabelia.query.sql.proc.CriteriaSelector;
import com.brabelia.query.sql.proc.DeclareStatement;
import com.brabelia.query.sql.proc.ExpressionStatement;
import com.brabelia.query.sql.proc.HasCriteria;
import com.brabelia.query.sql.proc.IfStatement;
import com.brabelia.query.sql.proc.LoopStatement;
import com.brabelia.query.sql.proc.TranslateCriteria;
import com.brabelia.query.sql.proc.WhileStatement;
import com.brabelia.query.sql.symbol.AggregateSymbol;
import com.brabelia.query.sql.symbol.AliasSymbol;
import com.brabelia.query.sql.symbol.CaseExpression;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.DeferredExpression;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.MultiValueSymbol;
import com.brabelia.query.sql.symbol.Reference;
import com.brabelia.query.sql.symbol.ScalarSubquery;
import com.brabelia.query.sql.symbol.SearchedCaseExpression;
import com.brabelia.query.sql.symbol.WildcardSymbol;

/**
 * Visitor of the language model: one visit method per class, each doing nothing. Subclasses
 * override the ones they need; {@link com.brabelia.query.sql.navigator.PreOrderNavigator} walks
 * a tree and stops when the visitor is aborted.
 */
public class LanguageVisitor {

    /**
     * Starts false, and nothing here clears it, so a visitor reused after an abort keeps reporting
     * it until the subclass calls setAbort(false).
     */
    private boolean abort;

    /** Asks the navigator to stop walking. */
    protected void setAbort(boolean abort) {
        this.abort = abort;
    }

    /**
     * Setting the flag only records a request: the visit method that set it still runs to its end
     * before anything can check it.
     */
    public boolean shouldAbort() {
        return this.abort;
    }

    /**
     * The overload is chosen by the static type of the argument, which inside acceptVisitor is the
     * class that defines that method, so a node subclass without its own acceptVisitor reaches its
     * ancestor's overload.
     */
    public void visit(GroupSymbol obj) {
    }

    public void visit(ElementSymbol obj) {
    }

    public void visit(Constant obj) {
    }

    public void visit(Function obj) {
    }

    public void visit(ExpressionSymbol obj) {
    }

    public void visit(AggregateSymbol obj) {
    }

    public void visit(AliasSymbol obj) {
    }

    public void visit(CaseExpression obj) {
    }

    public void visit(SearchedCaseExpression obj) {
    }

    public void visit(Reference obj) {
    }

    /**
     * Empty, so the subquery's inner command is not entered from here; a visitor that needs it
     * must override this or rely on the walker.
     */
    public void visit(ScalarSubquery obj) {
    }

    public void visit(DeferredExpression obj) {
    }

    public void visit(MultiValueSymbol obj) {
    }

    public void visit(WildcardSymbol obj) {
    }

    /**
     * Compound and NOT criteria get one call for the wrapper node; their parts get calls only when
     * visited on their own.
     */
    public void visit(CompoundCriteria obj) {
    }

    public void visit(NotCriteria obj) {
    }

    public void visit(CompareCriteria obj) {
    }

    public void visit(BetweenCriteria obj) {
    }

    public void visit(InCriteria obj) {
    }

    public void visit(LikeCriteria obj) {
    }

    public void visit(IsNullCriteria obj) {
    }

    public void visit(SubquerySetCriteria obj) {
    }

    public void visit(ExistsCriteria obj) {
    }

    public void visit(SubqueryCompareCriteria obj) {
    }

    /**
     * Query and SetQuery are separate overloads, so a visitor meant to see every query form has to
     * override both.
     */
    public void visit(Query obj) {
    }

    public void visit(SetQuery obj) {
    }

    public void visit(Insert obj) {
    }

    public void visit(Update obj) {
    }

    public void visit(Delete obj) {
    }

    public void visit(StoredProcedure obj) {
    }

    public void visit(Select obj) {
    }

    public void visit(FromClause obj) {
    }

    public void visit(GroupReference obj) {
    }

    public void visit(SubqueryFromClause obj) {
    }

    public void visit(JoinPredicate obj) {
    }

    public void visit(OrderBy obj) {
    }

    public void visit(GroupBy obj) {
    }

    public void visit(Limit obj) {
    }

    public void visit(Into obj) {
    }

    public void visit(Option obj) {
    }

    /**
     * Procedure nodes follow: the update procedure, its blocks and statements, and the criteria
     * selectors used inside them.
     */
    public void visit(CreateUpdateProcedureCommand obj) {
    }

    public void visit(Block obj) {
    }

    public void visit(IfStatement obj) {
    }

    public void visit(WhileStatement obj) {
    }

    public void visit(LoopStatement obj) {
    }

    public void visit(CommandStatement obj) {
    }

    public void visit(AssignmentStatement obj) {
    }

    public void visit(DeclareStatement obj) {
    }

    public void visit(ExpressionStatement obj) {
    }

    public void visit(BreakStatement obj) {
    }

    public void visit(CriteriaSelector obj) {
    }

    public void visit(HasCriteria obj) {
    }

    public void visit(TranslateCriteria obj) {
    }
}

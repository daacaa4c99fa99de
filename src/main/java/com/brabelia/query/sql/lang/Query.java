/*
 * Represents a single SELECT statement as a set of clause objects, each null when absent, plus
 * planner state: a skip-criteria flag, query options, a hint and a map of view commands. Ordering
 * and limits come from QueryCommand. Projection is delegated to the Select clause, and clone
 * deep-copies the clauses while sharing the query options.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SELECT ... [INTO group] [FROM ...] [WHERE ...] [GROUP BY ...] [HAVING ...] [ORDER BY ...]
 * [LIMIT ...] [OPTION ...]
 */
public class Query extends QueryCommand {

    private Select select;
    private Into into;
    private FromClause from;
    private Criteria criteria;
    private GroupBy groupBy;
    private Criteria having;
    private boolean skipCriteria;
    /**
     * Held by reference; clone hands this same object to the copy.
     */
    private QueryOptions queryOptions;
    private HintNode hint;
    /**
     * Starts empty and is exposed live by getViewCommands, so callers fill it directly.
     */
    private Map viewCommands = new HashMap();

    public boolean isTemporary() {
        // Only a query with an INTO clause whose group reports itself temporary counts; without
        // INTO this is false, as in the QueryCommand default.
        return into != null && into.getGroup().isTempGroupSymbol();
    }

    public HintNode getHint() {
        return this.hint;
    }

    public void setHint(HintNode hint) {
        this.hint = hint;
    }

    public Select getSelect() {
        return this.select;
    }

    public void setSelect(Select select) {
        this.select = select;
    }

    public Into getInto() {
        return this.into;
    }

    public void setInto(Into into) {
        this.into = into;
    }

    public FromClause getFrom() {
        return this.from;
    }

    public void setFrom(FromClause from) {
        this.from = from;
    }

    public Criteria getCriteria() {
        return this.criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public GroupBy getGroupBy() {
        return this.groupBy;
    }

    public void setGroupBy(GroupBy groupBy) {
        this.groupBy = groupBy;
    }

    public Criteria getHaving() {
        return this.having;
    }

    public void setHaving(Criteria having) {
        this.having = having;
    }

    /**
     * True when the WHERE criteria must be kept as written (not rewritten).
     */
    public boolean isSkipCriteria() {
        return this.skipCriteria;
    }

    public void setSkipCriteria(boolean skipCriteria) {
        this.skipCriteria = skipCriteria;
    }

    /** @return the options given with the query (its parameter values), or null */
    public QueryOptions getQueryOptions() {
        return this.queryOptions;
    }

    public void setQueryOptions(QueryOptions queryOptions) {
        this.queryOptions = queryOptions;
    }

    /**
     * The command that the resolver expanded each virtual group into, by group: the view's query,
     * or the query of its materialized table.
     */
    public Map getViewCommands() {
        return this.viewCommands;
    }

    public List getProjectedSymbols() {
        // Reports the Select's symbols with any resolved * expanded, so it needs a Select to be
        // set.
        return select.getProjectedSymbols();
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        Query copy = new Query();
        // Copies metadata, ORDER BY and LIMIT first through QueryCommand; each clause below is
        // then cloned only when present.
        copyQueryCommandState(copy);
        copy.select = select == null ? null : (Select)select.clone();
        copy.into = into == null ? null : (Into)into.clone();
        copy.from = from == null ? null : (FromClause)from.clone();
        copy.criteria = criteria == null ? null : (Criteria)criteria.clone();
        copy.groupBy = groupBy == null ? null : (GroupBy)groupBy.clone();
        copy.having = having == null ? null : (Criteria)having.clone();
        copy.skipCriteria = skipCriteria;
        // Shared, not cloned: the copy and this query see the same options object.
        copy.queryOptions = queryOptions;
        return copy;
    }
}

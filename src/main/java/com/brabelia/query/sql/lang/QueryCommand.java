package com.brabelia.query.sql.lang;

/**
 * A query or a set query: the commands that may carry ORDER BY and LIMIT.
 */
public abstract class QueryCommand extends Command {

    private OrderBy orderBy;
    private Limit limit;

    public int getType() {
        return TYPE_QUERY;
    }

    public OrderBy getOrderBy() {
        return this.orderBy;
    }

    public void setOrderBy(OrderBy orderBy) {
        this.orderBy = orderBy;
    }

    /** @return whether the command fills a temporary group */
    public boolean isTemporary() {
        return false;
    }

    public Limit getLimit() {
        return this.limit;
    }

    public void setLimit(Limit limit) {
        this.limit = limit;
    }

    protected void copyQueryCommandState(QueryCommand copy) {
        copyMetadataState(copy);
        copy.orderBy = orderBy == null ? null : (OrderBy)orderBy.clone();
        copy.limit = limit == null ? null : (Limit)limit.clone();
    }
}

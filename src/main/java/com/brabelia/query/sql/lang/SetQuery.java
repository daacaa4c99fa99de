package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * query UNION|INTERSECT|EXCEPT [ALL] query ...: the queries in order, and between each two
 * neighbours the ALL flag of the operation.
 */
public class SetQuery extends QueryCommand {

    public static final int UNION = 0;
    public static final int INTERSECT = 1;
    public static final int EXCEPT = 2;

    private static final String[] OPERATIONS = {"UNION", "INTERSECT", "EXCEPT"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private int operation;
    private List queries = new ArrayList();
    private List allFlags = new ArrayList();

    public SetQuery(int operation) {
        this.operation = operation;
    }

    public SetQuery(int operation, boolean all, QueryCommand left, QueryCommand right) {
        this.operation = operation;
        queries.add(left);
        queries.add(right);
        allFlags.add(Boolean.valueOf(all));
    }

    public int getOperation() {
        return this.operation;
    }

    public static String getOperationString(int operation) {
        return OPERATIONS[operation];
    }

    /** The queries, a live list. */
    public List getQueries() {
        return this.queries;
    }

    /** The ALL flags (Boolean) between neighbouring queries, a live list. */
    public List getAllFlags() {
        return this.allFlags;
    }

    /** True when every operation is ALL. */
    public boolean isAll() {
        return !allFlags.contains(Boolean.FALSE);
    }

    public void clearQueries() {
        queries.clear();
        allFlags.clear();
    }

    public void setQueries(List queries, List allFlags) {
        this.queries = queries;
        this.allFlags = allFlags;
    }

    /** The projected symbols of the first query. */
    public List getProjectedSymbols() {
        return ((Command)queries.get(0)).getProjectedSymbols();
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        SetQuery copy = new SetQuery(operation);
        copyQueryCommandState(copy);
        for (int i = 0; i < queries.size(); i++) {
            copy.queries.add(((QueryCommand)queries.get(i)).clone());
        }
        copy.allFlags.addAll(allFlags);
        return copy;
    }
}

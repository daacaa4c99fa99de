package com.brabelia.query.plan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The query that defines a virtual group (a view), with the plans of the groups it reads
 * when those are given along.
 */
public class VirtualPlan {

    private String name;
    private String sql;
    private List mappedSymbols = new ArrayList();
    private List children = new ArrayList();

    public VirtualPlan(String name, String sql) {
        this.name = name;
        this.sql = sql;
    }

    public String getName() {
        return this.name;
    }

    public String getSql() {
        return this.sql;
    }

    /** The defining query (the same as {@link #getSql()}). */
    public String getQuery() {
        return this.sql;
    }

    /** Symbols of the parsed plan that are mapped onto the view's elements. */
    public List getMappedSymbols() {
        return this.mappedSymbols;
    }

    /** The plans of child views, spliced into this plan's FROM clause by name. */
    public List getChildren() {
        return this.children;
    }
}

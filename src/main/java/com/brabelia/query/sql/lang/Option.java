package com.brabelia.query.sql.lang;

import com.brabelia.query.sql.LanguageVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * OPTION [MAKEDEP group, ...] [MAKENOTDEP group, ...] [NOCACHE [group, ...]]: planning hints.
 * MAKEDEP and MAKENOTDEP ask for (or forbid) a dependent join on the groups; NOCACHE reads the
 * virtual plan instead of the materialized copy (of all groups, or of those named).
 */
public class Option extends Clause {

    private List dependentGroups = new ArrayList();
    private List notDependentGroups = new ArrayList();
    private boolean noCache;
    private List noCacheGroups = new ArrayList();

    /** Group names, a live list. */
    public List getDependentGroups() {
        return this.dependentGroups;
    }

    public List getNotDependentGroups() {
        return this.notDependentGroups;
    }

    public boolean isNoCache() {
        return this.noCache;
    }

    public void setNoCache(boolean noCache) {
        this.noCache = noCache;
    }

    /** The groups named after NOCACHE; empty means every group. */
    public List getNoCacheGroups() {
        return this.noCacheGroups;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        Option copy = new Option();
        copy.dependentGroups.addAll(dependentGroups);
        copy.notDependentGroups.addAll(notDependentGroups);
        copy.noCache = noCache;
        copy.noCacheGroups.addAll(noCacheGroups);
        return copy;
    }
}

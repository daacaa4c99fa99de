package com.brabelia.query.planner.build;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * What PlanBuilder found while building a plan, for the optimizer to decide which rules to run.
 */
public class PlanHints {

    public boolean isSetOp;
    public boolean hasUnion;
    public boolean hasLimit;
    public boolean hasJoin;
    public boolean hasGroupBy;
    public boolean hasUnsupportedSource;
    public boolean hasCriteria;
    public boolean hasCorrelated;

    /** Names of the groups that OPTION MAKEDEP makes dependent. */
    public Set dependentGroups = new HashSet();
    /** Names of the groups that OPTION MAKENOTDEP keeps independent. */
    public Set notDependentGroups = new HashSet();

    public void addDependentGroups(Collection groups) {
        if (groups != null) {
            dependentGroups.addAll(groups);
        }
    }

    public void addNotDependentGroups(Collection groups) {
        if (groups != null) {
            notDependentGroups.addAll(groups);
        }
    }
}

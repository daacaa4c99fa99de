package com.brabelia.query.relate;

import com.brabelia.query.sql.lang.Criteria;

import java.util.HashSet;
import java.util.Set;

/**
 * The criteria that a query puts on one mapping class, by kind: slots 0-2 apply before the
 * relate (plain, on the source, on the target), slots 3-5 after it; and the groups they name.
 */
public class MappingEntry {

    public Criteria[] criteria = new Criteria[6];
    public Set groups = new HashSet();

    /** @return the criteria of the slots combined with AND, or null */
    public Criteria getCombinedCriteria(int[] slots) {
        Criteria result = null;
        for (int i = 0; i < slots.length; i++) {
            if (criteria[slots[i]] != null) {
                result = Criteria.combineCriteria(result, (Criteria)criteria[slots[i]].clone());
            }
        }
        return result;
    }
}

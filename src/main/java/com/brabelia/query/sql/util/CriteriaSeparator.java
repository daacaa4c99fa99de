/*
 * Flattens a criteria into its AND conjuncts, recursing through AND compounds at any depth. Any
 * other criteria, including OR and NOT, is kept whole.
 */
package com.brabelia.query.sql.util;

import com.brabelia.query.sql.lang.CompoundCriteria;
import com.brabelia.query.sql.lang.Criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a criteria into the parts joined by AND (nested ANDs too).
 */
public class CriteriaSeparator {

    private CriteriaSeparator() {
    }

    public static List separate(Criteria crit) {
        List parts = new ArrayList();
        separate(crit, parts);
        return parts;
    }

    private static void separate(Criteria crit, List parts) {
        // For example, a AND (b OR c) AND (d AND e) gives [a, (b OR c), d, e].
        if (crit instanceof CompoundCriteria && ((CompoundCriteria)crit).getOperator() == CompoundCriteria.AND) {
            List criteria = ((CompoundCriteria)crit).getCriteria();
            for (int i = 0; i < criteria.size(); i++) {
                separate((Criteria)criteria.get(i), parts);
            }
        } else if (crit != null) {
            parts.add(crit);
        }
    }
}

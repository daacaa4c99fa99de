/*
 * Rejects a criteria that holds an aggregate symbol anywhere in its tree, throwing a
 * QueryValidatorException whose message names the criteria.
 */
package com.brabelia.query.validator.rules;

import com.brabelia.api.exception.query.QueryValidatorException;
import com.brabelia.query.QueryPlugin;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.AggregateSymbol;

/**
 * Checks a criteria that is to be used in a WHERE clause: it may not hold aggregates.
 */
public class CriteriaValidator {

    private CriteriaValidator() {
    }

    public static void validate(Criteria crit) throws QueryValidatorException {
        // The visitor collects nothing; finding any aggregate only sets the abort flag, which is
        // read after the walk.
        LanguageVisitor visitor = new LanguageVisitor() {
            public void visit(AggregateSymbol obj) {
                setAbort(true);
            }
        };
        PreOrderNavigator.doVisit(crit, visitor, false);
        // A criteria without aggregates leaves the flag unset and the method returns normally.
        if (visitor.shouldAbort()) {
            throw new QueryValidatorException(QueryPlugin.Util.getString("CriteriaValidator.aggregate_in_criteria", crit)); //$NON-NLS-1$
        }
    }
}

/*
 * Decides whether a model's source can evaluate a criteria or expression tree. canEvaluate first
 * fetches the source capabilities through ModelSupportChecker and rejects any subquery that reads
 * a group of another model. It then walks the tree in pre-order with a fresh visitor. Each visit
 * method turns its node kind into one or more capability keys, and the first unsupported key
 * clears the shared valid flag and sets the abort flag.
 */
package com.brabelia.query.planner.rules;

import java.util.Iterator;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.optimizer.capabilities.CapabilitiesFinder;
import com.brabelia.query.optimizer.capabilities.SourceCapabilities;
import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.BetweenCriteria;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.CompoundCriteria;
import com.brabelia.query.sql.lang.ExistsCriteria;
import com.brabelia.query.sql.lang.InCriteria;
import com.brabelia.query.sql.lang.IsNullCriteria;
import com.brabelia.query.sql.lang.LikeCriteria;
import com.brabelia.query.sql.lang.NotCriteria;
import com.brabelia.query.sql.lang.SubqueryCompareCriteria;
import com.brabelia.query.sql.lang.SubquerySetCriteria;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.AggregateSymbol;
import com.brabelia.query.sql.symbol.CaseExpression;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.ScalarSubquery;
import com.brabelia.query.sql.symbol.SearchedCaseExpression;
import com.brabelia.query.sql.util.ElementCollector;
import com.brabelia.query.sql.util.GroupCollector;
import com.brabelia.query.sql.util.SubqueryCollector;

/**
 * Tells whether a source can evaluate a criteria or expression, from its capabilities.
 */
final class CriteriaEvaluator extends LanguageVisitor {

    /**
     * getOperator() indexes this array directly, so the order of names must follow the
     * CompareCriteria operator codes, with slot 0 holding null; an operator whose code maps to EQ
     * yields the key QUERY.WHERE.COMPARE.EQ.
     */
    private static final String[] COMPARE_CAPS = {null, "EQ", "NE", "LT", "GT", "LE", "GE"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

    private SourceCapabilities caps;
    /**
     * Starts true and is only ever set to false, so one missing capability decides the result
     * whatever is visited after it.
     */
    private boolean valid = true;

    /**
     * Instances are made only inside canEvaluate, one per call, so the valid flag never carries
     * over from one check to the next.
     */
    private CriteriaEvaluator(SourceCapabilities caps) {
        this.caps = caps;
    }

    /**
     * A null object needs nothing and yields true, and a model without capabilities yields false
     * before anything is walked. For example, a = 1 AND b LIKE 'x%' needs QUERY.WHERE,
     * QUERY.WHERE.COMPARE.EQ, QUERY.WHERE.AND and QUERY.WHERE.LIKE. A bare element symbol needs no
     * key and passes whenever capabilities exist.
     */
    static boolean canEvaluate(Object obj, Object modelID, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
        throws QueryMetadataException, BrabeLiaComponentException {
        if (obj == null) {
            return true;
        }
        SourceCapabilities caps = ModelSupportChecker.getCapabilities(modelID, metadata, capFinder);
        if (caps == null) {
            return false;
        }
        // a subquery goes to the model's source only when its groups are all in the model
        for (Iterator i = SubqueryCollector.getSubqueries((LanguageObject) obj, true).iterator(); i.hasNext();) {
            for (Iterator g = GroupCollector.getGroups((LanguageObject) i.next(), true).iterator(); g.hasNext();) {
                // modelID is non-null here, because a null one gives null capabilities and has
                // already returned false above.
                if (!modelID.equals(metadata.getModelID(((GroupSymbol) g.next()).getMetadataID()))) {
                    return false;
                }
            }
        }
        CriteriaEvaluator visitor = new CriteriaEvaluator(caps);
        PreOrderNavigator.doVisit((LanguageObject) obj, visitor, true);
        return visitor.valid;
    }

    /**
     * Shared by the visit methods: checks one capability key against the source, and on a miss
     * records the failure and sets the abort flag inherited from LanguageVisitor.
     */
    private void require(String capability) {
        if (!caps.supportsCapability(capability)) {
            valid = false;
            setAbort(true);
        }
    }

    public void visit(CompareCriteria obj) {
        require("QUERY.WHERE"); //$NON-NLS-1$
        // Both the general WHERE key and the key for the specific operator must be supported.
        require("QUERY.WHERE.COMPARE." + COMPARE_CAPS[obj.getOperator()]); //$NON-NLS-1$
    }

    public void visit(CompoundCriteria obj) {
        require(obj.getOperator() == CompoundCriteria.AND ? "QUERY.WHERE.AND" : "QUERY.WHERE.OR"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void visit(NotCriteria obj) {
        require("QUERY.WHERE.NOT"); //$NON-NLS-1$
    }

    public void visit(BetweenCriteria obj) {
        require("QUERY.WHERE.BETWEEN"); //$NON-NLS-1$
    }

    public void visit(InCriteria obj) {
        require("QUERY.WHERE.IN"); //$NON-NLS-1$
    }

    public void visit(LikeCriteria obj) {
        require("QUERY.WHERE.LIKE"); //$NON-NLS-1$
        // A zero escape char skips the extra ESCAPE key, so a plain LIKE needs only
        // QUERY.WHERE.LIKE.
        if (obj.getEscapeChar() != 0) {
            require("QUERY.WHERE.LIKE.ESCAPE"); //$NON-NLS-1$
        }
    }

    public void visit(IsNullCriteria obj) {
        require("QUERY.WHERE.ISNULL"); //$NON-NLS-1$
    }

    public void visit(SubquerySetCriteria obj) {
        require("QUERY.WHERE.IN.SUBQUERY"); //$NON-NLS-1$
    }

    public void visit(ExistsCriteria obj) {
        require("QUERY.WHERE.QUANT.EXISTS"); //$NON-NLS-1$
    }

    public void visit(SubqueryCompareCriteria obj) {
        require("QUERY.WHERE.QUANT.COMPARE"); //$NON-NLS-1$
    }

    public void visit(ScalarSubquery obj) {
        require("QUERY.SUBQUERIES.SCALAR"); //$NON-NLS-1$
        // A scalar subquery that refers to elements outside itself also needs the
        // correlated-subquery key.
        if (!ElementCollector.getExternalReferences(obj).isEmpty()) {
            require("QUERY.SUBQUERIES.CORRELATED"); //$NON-NLS-1$
        }
    }

    public void visit(AggregateSymbol obj) {
        require("QUERY.AGGREGATES"); //$NON-NLS-1$
        String function = obj.getAggregateFunction().toUpperCase();
        // A null expression is treated as COUNT(*) and needs QUERY.AGGREGATES.COUNT.STAR.
        // Otherwise the upper-cased function name forms the key, so sum(x) needs
        // QUERY.AGGREGATES.SUM.
        require("QUERY.AGGREGATES." + (obj.getExpression() == null ? "COUNT.STAR" : function)); //$NON-NLS-1$ //$NON-NLS-2$
        if (obj.isDistinct()) {
            require("QUERY.AGGREGATES.DISTINCT"); //$NON-NLS-1$
        }
    }

    public void visit(CaseExpression obj) {
        require("QUERY.CASE"); //$NON-NLS-1$
    }

    public void visit(SearchedCaseExpression obj) {
        require("QUERY.SEARCHED.CASE"); //$NON-NLS-1$
    }

    public void visit(Function obj) {
        // Functions are checked by name through supportsFunction rather than by a capability key,
        // with the same fail-and-abort effect as require.
        if (!caps.supportsFunction(obj.getName())) {
            valid = false;
            setAbort(true);
        }
    }
}

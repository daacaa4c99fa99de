/*
 * Answers capability questions about a model's source for the planner rules. Every check starts
 * from getCapabilities, which resolves the model's full name through the metadata and asks the
 * CapabilitiesFinder. A missing model, finder or capabilities makes every key-based check answer
 * false. Single-key checks go through supports, while checks on expressions, grouping columns and
 * join criteria hand each item to CriteriaEvaluator, which calls back into getCapabilities.
 */
package com.brabelia.query.planner.rules;

import java.util.Iterator;
import java.util.List;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.optimizer.capabilities.CapabilitiesFinder;
import com.brabelia.query.optimizer.capabilities.SourceCapabilities;
import com.brabelia.query.plannodes.NodeConstants.Info;
import com.brabelia.query.plannodes.PlanNode;
import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.lang.JoinType;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.util.SubqueryCollector;

/**
 * Answers whether the source of a model supports an operation, from its capabilities.
 */
public final class ModelSupportChecker {

    private ModelSupportChecker() {
    }

    /**
     * @return the capabilities of the model's source, or null when it has none
     */
    public static SourceCapabilities getCapabilities(Object modelID, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
        throws QueryMetadataException, BrabeLiaComponentException {
        // Without a model or a finder there is nothing to look up, so null is returned and the
        // metadata is not consulted.
        if (modelID == null || capFinder == null) {
            return null;
        }
        // Capabilities are looked up by the model's full name, not by its ID.
        return capFinder.findCapabilities(metadata.getFullName(modelID));
    }

    private static boolean supports(String capability, Object modelID, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
        throws QueryMetadataException, BrabeLiaComponentException {
        SourceCapabilities caps = getCapabilities(modelID, metadata, capFinder);
        // Missing capabilities count as no support, so callers never have to handle null.
        return caps != null && caps.supportsCapability(capability);
    }

    /** Whether the model has a source that takes queries at all. */
    public static boolean supportsAccess(Object modelID, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
        throws QueryMetadataException, BrabeLiaComponentException {
        // Only the presence of capabilities is tested; no capability key is checked.
        return getCapabilities(modelID, metadata, capFinder) != null;
    }

    /** Grouping by the given columns (all of them evaluable, an expression only where the source groups by one), or grouping at all when null. */
    public static boolean supportsGrouping(List symbols, Object modelID, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
        throws QueryMetadataException, BrabeLiaComponentException {
        // Grouping of any kind first needs the aggregates key; a null symbol list stops after this
        // check.
        if (!supports("QUERY.AGGREGATES", modelID, metadata, capFinder)) { //$NON-NLS-1$
            return false;
        }
        if (symbols != null) {
            for (Iterator iter = symbols.iterator(); iter.hasNext();) {
                Object symbol = iter.next();
                // Each column must be evaluable by the source, and a column that is not a plain
                // ElementSymbol also needs QUERY.GROUPBY.FUNCTIONS. For example, GROUP BY e1,
                // concat(e1, e2) passes only when concat is a supported function and that key is
                // present.
                if (!CriteriaEvaluator.canEvaluate(symbol, modelID, metadata, capFinder)
                    || !(symbol instanceof ElementSymbol) && !supports("QUERY.GROUPBY.FUNCTIONS", modelID, metadata, capFinder)) { //$NON-NLS-1$
                    return false;
                }
            }
        }
        // An empty list passes just like a null one, once aggregates are supported.
        return true;
    }

    public static boolean supportsExpression(Object modelID, Expression expression, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
        throws QueryMetadataException, BrabeLiaComponentException {
        // A null expression passes, because CriteriaEvaluator returns true for null before it
        // looks up any capabilities.
        return CriteriaEvaluator.canEvaluate(expression, modelID, metadata, capFinder);
    }

    /** Whether the subqueries in the criteria of a select node can go to the node's source. */
    public static boolean supportsSubquery(PlanNode node, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
        throws QueryMetadataException, BrabeLiaComponentException {
        Object criteria = node.getProperty(Info.SELECT_CRITERIA);
        // Only the presence of subqueries is tested: the answer is true just when the node has no
        // criteria or its criteria hold no subqueries. Neither the metadata nor the capabilities
        // are consulted.
        return criteria == null || SubqueryCollector.getSubqueries((LanguageObject) criteria, true).isEmpty();
    }

    public static boolean supportsOrderBy(Object modelID, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
        throws QueryMetadataException, BrabeLiaComponentException {
        return supports("QUERY.ORDERBY", modelID, metadata, capFinder); //$NON-NLS-1$
    }

    public static boolean supportsConstant(Object modelID, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
        throws QueryMetadataException, BrabeLiaComponentException {
        return supports("QUERY.SELECT.LITERALS", modelID, metadata, capFinder); //$NON-NLS-1$
    }

    /** Whether the source can join a group with itself. */
    public static boolean supportsIdentity(Object modelID, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
        throws QueryMetadataException, BrabeLiaComponentException {
        return supports("QUERY.FROM.JOIN.SELFJOIN", modelID, metadata, capFinder); //$NON-NLS-1$
    }

    public static boolean supportsDistinct(Object modelID, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
        throws QueryMetadataException, BrabeLiaComponentException {
        return supports("QUERY.SELECT.DISTINCT", modelID, metadata, capFinder); //$NON-NLS-1$
    }

    /** Whether the source can join with the given join type. */
    public static boolean supportsJoin(Object modelID, JoinType joinType, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
        throws QueryMetadataException, BrabeLiaComponentException {
        // The general join key is checked before the join type, so a source without it fails for
        // every join type.
        if (!supports("QUERY.FROM.JOIN", modelID, metadata, capFinder)) { //$NON-NLS-1$
            return false;
        }
        return supportsSpecialJoin(modelID, joinType, metadata, capFinder);
    }

    /** Outer joins need their own capabilities. */
    public static boolean supportsSpecialJoin(Object modelID, JoinType joinType, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
        throws QueryMetadataException, BrabeLiaComponentException {
        // A null join type, or one whose isStreaming() is false, needs no extra key.
        if (joinType == null || !joinType.isStreaming()) {
            return true;
        }
        if (!supports("QUERY.FROM.JOIN.OUTER", modelID, metadata, capFinder)) { //$NON-NLS-1$
            return false;
        }
        // A streaming type needs QUERY.FROM.JOIN.OUTER. JOIN_FULL_OUTER also needs
        // QUERY.FROM.JOIN.OUTER.FULL, while any other streaming type passes on the first key
        // alone.
        return !JoinType.JOIN_FULL_OUTER.equals(joinType) || supports("QUERY.FROM.JOIN.OUTER.FULL", modelID, metadata, capFinder); //$NON-NLS-1$
    }

    public static boolean supportsJoinCriteria(Object modelID, List joinCriteria, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
        throws QueryMetadataException, BrabeLiaComponentException {
        // joinCriteria must not be null. An empty list yields true without looking up
        // capabilities, and the first criteria the source cannot evaluate ends the loop with
        // false.
        for (Iterator iter = joinCriteria.iterator(); iter.hasNext();) {
            if (!CriteriaEvaluator.canEvaluate(iter.next(), modelID, metadata, capFinder)) {
                return false;
            }
        }
        return true;
    }
}

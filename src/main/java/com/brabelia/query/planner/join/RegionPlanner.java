package com.brabelia.query.planner.join;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.optimizer.capabilities.CapabilitiesFinder;
import com.brabelia.query.plannodes.NodeTypes;
import com.brabelia.query.plannodes.PlanNode;
import com.brabelia.query.plannodes.PlanTreeUtil;

/**
 * Finds what is already planned around a join being broken up.
 */
final class RegionPlanner {

    private RegionPlanner() {
    }

    /**
     * @param node a node linked into the plan (its parent chain leads to the root)
     * @return the groups that the access nodes of the plan already send to a source as one query
     */
    static Collection findPlannedGroups(PlanNode node, QueryMetadataInterface metadata, CapabilitiesFinder capFinder)
        throws QueryMetadataException, BrabeLiaComponentException {
        PlanNode root = node;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        Collection groups = new HashSet();
        Iterator iter = PlanTreeUtil.findAllOfType(root, NodeTypes.TypeId.ACCESS).iterator();
        while (iter.hasNext()) {
            PlanNode access = (PlanNode) iter.next();
            if (access.getGroups().size() > 1) {
                groups.addAll(access.getGroups());
            }
        }
        return groups;
    }
}

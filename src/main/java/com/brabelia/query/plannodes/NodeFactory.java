package com.brabelia.query.plannodes;

/**
 * Creates plan nodes of a type of {@link NodeTypes.TypeId}.
 */
public final class NodeFactory {

    private NodeFactory() {
    }

    public static PlanNode createNode(int type) {
        return new PlanNode(type);
    }
}

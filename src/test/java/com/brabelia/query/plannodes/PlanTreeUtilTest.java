/*
 * Builds small plan trees with NodeFactory and PlanTreeUtil. It checks that edits keep each child
 * in its place under the right parent, and that a search can be stopped at given node types. It
 * also checks that type names map back to their ids.
 */
package com.brabelia.query.plannodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.brabelia.query.plannodes.NodeTypes.TypeId;

/**
 * Editing and searching plan trees, and the names of the node types.
 */
public class PlanTreeUtilTest {

    /**
     * Creates a node of the type and appends the children in array order, so children[0] becomes
     * the first child.
     */
    private static PlanNode node(int type, PlanNode[] children) {
        PlanNode node = NodeFactory.createNode(type);
        for (int i = 0; i < children.length; i++) {
            PlanTreeUtil.appendChild(node, children[i]);
        }
        return node;
    }

    @Test
    public void editsKeepTheOrderOfTheChildrenAndTheirParents() {
        PlanNode left = node(TypeId.ACCESS, new PlanNode[0]);
        PlanNode right = node(TypeId.ACCESS, new PlanNode[0]);
        PlanNode join = node(TypeId.JOIN, new PlanNode[] {left, right});
        PlanNode select = NodeFactory.createNode(TypeId.SELECT);
        PlanTreeUtil.prependChild(join, select);
        assertEquals(Arrays.asList(new PlanNode[] {select, left, right}), join.getChildren());
        // Takes select off again, leaving the children as left, right.
        PlanTreeUtil.removeFirstChild(join);

        // a chain put in place of the left side stays the left side
        PlanNode sort = NodeFactory.createNode(TypeId.SORT);
        // Afterwards left is no longer a child of join.
        PlanTreeUtil.insertChain(left, Arrays.asList(new PlanNode[] {sort}));
        assertEquals(Arrays.asList(new PlanNode[] {sort, right}), join.getChildren());
        assertSame(join, sort.getParent());

        PlanNode dupRemoval = NodeFactory.createNode(TypeId.DUP_REMOVAL);
        // dupRemoval takes right's place, so sort, now first, is its sibling.
        PlanTreeUtil.replaceNode(right, dupRemoval);
        assertSame(join, dupRemoval.getParent());
        assertSame(sort, PlanTreeUtil.getSibling(dupRemoval));

        // access nodes block the search below them
        PlanTreeUtil.appendChild(left, NodeFactory.createNode(TypeId.SELECT));
        // The tree is now join over sort and dupRemoval, with sort over left (an access node) over
        // a select. That makes one select in all, which is found only when the search may pass
        // below the access node.
        PlanTreeUtil.appendChild(sort, left);
        assertEquals(1, PlanTreeUtil.findAllOfType(join, TypeId.SELECT).size());
        assertEquals(0, PlanTreeUtil.findAllOfTypeWithin(join, TypeId.SELECT, TypeId.ACCESS * TypeId.PROJECT).size());
    }

    @Test
    public void typeNamesAndIdsMatch() {
        // A type id turned into its name and back gives the same id.
        assertEquals(TypeId.TUPLE_LIMIT, NodeTypes.nodeTypeFromString(NodeTypes.nodeTypeToString(TypeId.TUPLE_LIMIT)));
        // A name with no node type throws, and the message quotes the name.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> NodeTypes.nodeTypeFromString("Scan")); //$NON-NLS-1$
        assertEquals("Unknown plan node type: Scan", e.getMessage()); //$NON-NLS-1$
    }
}

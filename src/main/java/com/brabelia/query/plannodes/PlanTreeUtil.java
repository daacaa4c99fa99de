package com.brabelia.query.plannodes;

import com.brabelia.core.util.Assertion;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/** 
 * Collection of utility methods for working with plan tree nodes.
 */
public final class PlanTreeUtil {

    /** 
     * Non-instantiable
     */
    private PlanTreeUtil() {
    }
    
    /** 
     * Adds the child to the node and sets the child's parent.
     * @param node
     * @param child
     */
    public static final void appendChild(PlanNode node, PlanNode child) {
        Assertion.isNotNull(node);
        // A null child is ignored and the node is left unchanged.
        if(child != null) {
            node.addLastChild(child);        
            child.setParent(node);
        } 
    }

    /** 
     * @param node
     * @param child
     */
    public static final void prependChild(PlanNode node, PlanNode child) {
        Assertion.isNotNull(node);
        if(child != null) {
            node.addFirstChild(child);
            child.setParent(node);
        }
    }
    
    /** 
     * @param node
     */
    public static final PlanNode removeFirstChild(PlanNode node) {
        Assertion.isNotNull(node);
        
        // Returns null rather than failing on a childless node. Otherwise the removed child is
        // detached by clearing its parent.
        if(node.getChildCount() == 0) {
            return null;
        }
        
        PlanNode child = node.getFirstChild();
        Assertion.isNotNull(child);
        
        node.removeChild(child);
        child.setParent(null);
        
        return child;
    }
    
    /** 
     * @param node
     */
    public static final PlanNode removeLastChild(PlanNode node) {
        Assertion.isNotNull(node);
        
        // Same contract as removeFirstChild: null when childless, otherwise the child is detached.
        if(node.getChildCount() == 0) {
            return null;
        }
        
        PlanNode child = node.getLastChild();
        Assertion.isNotNull(child);
        
        node.removeChild(child);
        child.setParent(null);
        
        return child;
    }
    
    /** 
     * @param parent
     * @param toReplace
     * @param replaceWith
     */
    public static final void replaceChild(PlanNode parent, PlanNode toReplace, PlanNode replaceWith) {
        Assertion.isNotNull(parent);
        Assertion.isNotNull(toReplace);
        Assertion.isNotNull(replaceWith);
        
        List children = parent.getChildren();
        // indexOf matches by equals. A node that is not a child fails the assertion below.
        int replaceIndex = children.indexOf(toReplace);
        Assertion.isNonNegative(replaceIndex);
        
        children.set(replaceIndex, replaceWith);

        // This nests replaceWith between the two, giving parent -> replaceWith -> toReplace, with
        // toReplace after any children replaceWith already had.
        replaceWith.setParent(parent);
        toReplace.setParent(replaceWith);
        
        replaceWith.addLastChild(toReplace);
    }

    /** 
     * Replaces each occurrence of <code>toReplace</code> with its children
     * @param parent Parent node
     * @param toReplace Node to replace
     */
    public static final void replaceWithChildren(PlanNode parent, PlanNode toReplace) { 
        Assertion.isNotNull(parent);
        Assertion.isNotNull(toReplace);
        
        // Copy original children
        List origChildren = new LinkedList(parent.getChildren());
        
        // Compute new children
        List oldChildren = toReplace.getChildren();
        // Children of toReplace are spliced in at its position and keep their order. Example:
        // parent [A, X, B] where X has [c1, c2] becomes [A, c1, c2, B]. Matching is by identity.
        ListIterator origChildIter = origChildren.listIterator();
        while(origChildIter.hasNext()) {
            PlanNode origChild = (PlanNode)origChildIter.next();
            if(origChild == toReplace) {
                origChildIter.remove();
                Iterator oldIter = oldChildren.iterator();
                while(oldIter.hasNext()) {
                    PlanNode oldChild = (PlanNode)oldIter.next();
                    origChildIter.add(oldChild);
                }    
            }
        }
            
        // Set new children
        Iterator iter = new LinkedList(parent.getChildren()).iterator();
        // Iterates a copy so that removeChild does not change the list being walked.
        while(iter.hasNext()) {
            PlanNode child = (PlanNode)iter.next();
            parent.removeChild(child);
        }
        parent.addChildren(origChildren);
        
        // Reparent old children
        Iterator oldIter = origChildren.iterator();
        while(oldIter.hasNext()) {
            PlanNode child = (PlanNode)oldIter.next();
            child.setParent(parent);
        }
        
        // Remove children of toReplace
        Iterator replaceIter = new LinkedList(toReplace.getChildren()).iterator();
        // toReplace ends up childless, but its own parent link is not cleared here.
        while(replaceIter.hasNext()) {
            PlanNode child = (PlanNode)replaceIter.next();
            toReplace.removeChild(child);
        }
    }

    /** 
     * Find the first node of the specified type in the subtree rooted at the
     * specified node.
     * @param node Root of the subtree to search
     * @param nodeType Desired node type
     * @return First found node or null 
     */
    public static final PlanNode findFirstOfType(PlanNode node, int nodeType) {
        Assertion.isNotNull(node);

        // Pre-order, depth-first search. The node itself wins over its descendants, and earlier
        // children are searched fully before later ones.
        if(node.getType() == nodeType) {
            return node;
        }

        if(node.getChildCount() > 0) {
            Iterator iter = node.getChildren().iterator();
            while(iter.hasNext()) {
                PlanNode child = (PlanNode)iter.next();
                PlanNode foundNode = findFirstOfType(child, nodeType);
                if(foundNode != null) {  
                    return foundNode;
                }
            }
        }

        return null;
    }

    /** 
     * Find all nodes of the specified type in the subtree rooted at the
     * specified node.
     * @param node Root of the subtree to search
     * @param nodeType Desired node type
     * @return all found nodes or empty list 
     */
    public static final List findAllOfType(PlanNode node, int nodeType) {
        Assertion.isNotNull(node);

        List allNodes = new LinkedList();
        collectOfType(node, nodeType, allNodes, NodeTypes.TypeId.ALL_NODES);
        return allNodes;
    }

    /** 
     * Find the all nodes of the specified type that are reachable without passing
     * through a subtree of a specified type.  For example, we can search for Select 
     * nodes but not pass through Access nodes.  The blocking type may be a product
     * of several type ids to block all of them.
     * @param node Root of the subtree to search
     * @param type Desired node type
     * @param blockType Node type to stop searching below
     * @return all found node or empty list
     */
    public static final List findAllOfTypeWithin(PlanNode node, int type, int blockType) {
        Assertion.isNotNull(node);

        List allNodes = new LinkedList();
        collectOfType(node, type, allNodes, blockType);
        return allNodes;
    }
    
    private static final void collectOfType(PlanNode node, int type, List list, int blockType) {
        // A node is still collected when its type blocks descent. Only its children are skipped.
        if(node.getType() == type) {
            list.add(node);
        }

        // Descend unless this node's type divides the blocking type
        if(node.getChildCount() > 0 && (blockType == NodeTypes.TypeId.ALL_NODES || blockType % node.getType() != 0)) {
            Iterator iter = node.getChildren().iterator();
            while(iter.hasNext()) {
                PlanNode child = (PlanNode)iter.next();
                collectOfType(child, type, list, blockType);
            }
        } 
    }

    /** 
     * @param node
     * @param newNode
     */
    public static final void replaceNode(PlanNode node, PlanNode newNode) {
        Assertion.isNotNull(node);
        Assertion.isNotNull(newNode);

        // node must already have a parent, because the parent is dereferenced without a check.
        PlanNode parent = node.getParent();

        // Copy children to local list
        List children = new LinkedList(parent.getChildren());

        // Remove all children from the parent
        Iterator iter = children.iterator();
        while(iter.hasNext()) {
            PlanNode child = (PlanNode)iter.next();
            parent.removeChild(child);
        }

        // Add the children back, putting the new node in place of the old node
        iter = children.iterator();
        while(iter.hasNext()) {
            PlanNode child = (PlanNode)iter.next();
            if(child == node) {
                parent.addLastChild(newNode);
                newNode.setParent(parent);
            } else {
                parent.addLastChild(child);
            }
        }

        // Assume nodes do not share children, and set the node children's parents
        // to be the newNodes
        iter = node.getChildren().iterator();
        while(iter.hasNext()) {
            PlanNode child = (PlanNode)iter.next();
            PlanTreeUtil.appendChild(newNode, child);
        }
    }

    /** 
     * Replaces the node with the given chain of nodes and attaches the node's
     * former children below the last node of the chain.
     * @param node
     * @param chainToInsert
     */
    public static final void insertChain(PlanNode node, List chainToInsert) {
        Assertion.isNotNull(node);
        Assertion.isNotNull(chainToInsert);
        // The chain needs at least one node. Its first node goes under node's former parent, and
        // its last node receives node's former children.
        Assertion.isPositive(chainToInsert.size());

        PlanNode parent = node.getParent();

        // Save tree children of subNode and clear them - we will add them back in later
        List allLeaves = new LinkedList(node.getChildren());
        // Children are removed first so that replaceWithChildren below splices nothing in and node
        // simply drops out of the parent's child list. removeLastChild also clears each child's
        // parent until they are reattached below.
        while(node.getChildren().size() > 0) {
            removeLastChild(node);
        }

        // Add children of old node to specified node
        int index = parent.getChildren().indexOf(node);
        replaceWithChildren(parent, node);
        
        // Attach chain
        PlanNode currentNode = parent;
        Iterator chainIter = chainToInsert.iterator();
        // Example: P -> N -> [L1, L2] with chain [C1, C2] becomes P -> C1 -> C2 -> [L1, L2].
        while(chainIter.hasNext()) {
            PlanNode chainNode = (PlanNode)chainIter.next();
            
            appendChild(currentNode, chainNode);
            currentNode = chainNode;
        }
        // the chain's first node takes the old node's place among the parent's children
        parent.getChildren().remove(chainToInsert.get(0));
        parent.getChildren().add(index, chainToInsert.get(0));

        // Add all leaves to the bottom of the plan fragment
        Iterator leavesIter = allLeaves.iterator();
        while(leavesIter.hasNext()) {
            PlanNode leafNode = (PlanNode)leavesIter.next();
            appendChild(currentNode, leafNode);
        }
    }

    /** 
     * @param node
     * @return the other child of the node's parent, or null if the node is the only child
     */
    public static final PlanNode getSibling(PlanNode node) {
        Assertion.isNotNull(node);

        PlanNode parent = node.getParent();
        Assertion.isNotNull(parent);

        // More than two children fails the assertion. With one child the result is null. With two
        // children it is whichever child is not node, compared by identity.
        if(parent.getChildCount() >= 3) {
            Assertion.assertTrue(parent.getChildCount() < 3, com.brabelia.query.execution.ExecutionPlugin.Util.getString("ERR.015.004.0057")); //$NON-NLS-1$
        }

        if(parent.getChildCount() == 1) {
            return null;
        } 

        PlanNode sibling = parent.getLastChild();
        if(sibling == node) {
            sibling = parent.getFirstChild();
        }
        return sibling;
    }    
}

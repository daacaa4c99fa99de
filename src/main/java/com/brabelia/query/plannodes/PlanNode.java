/*
 * Holds one node of the relational plan tree as plain mutable state: an int type, a parent link,
 * an ordered child list, an insertion-ordered group set and a map of properties. The setters and
 * adders change only this node, so the caller must keep parent and child links consistent.
 * toString walks the subtree recursively and prints one indented line per node.
 */
package com.brabelia.query.plannodes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.brabelia.query.plannodes.NodeConstants.Info;

/**
 * A node of the relational plan tree: a type from {@link NodeTypes.TypeId}, its parent and
 * children, the groups it covers and its properties (keys from {@link NodeConstants.Info}).
 * The child list and the group set are live.
 */
public class PlanNode {

    /**
     * Stays 0 when the no-argument constructor is used.
     */
    private int type;
    private PlanNode parent;
    /**
     * A LinkedList, so inserting at the front in addFirstChild is cheap. The list itself is
     * returned by getChildren and can be changed through it.
     */
    private List children = new LinkedList();
    /**
     * A LinkedHashSet keeps groups in the order they were added and ignores duplicates.
     */
    private Set groups = new LinkedHashSet();
    private Map properties = new HashMap();

    public PlanNode() {
    }

    public PlanNode(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public PlanNode getParent() {
        return parent;
    }

    public void setParent(PlanNode parent) {
        this.parent = parent;
    }

    public List getChildren() {
        return children;
    }

    public int getChildCount() {
        return children.size();
    }

    public PlanNode getFirstChild() {
        return children.isEmpty() ? null : (PlanNode) children.get(0);
    }

    public PlanNode getLastChild() {
        return children.isEmpty() ? null : (PlanNode) children.get(children.size() - 1);
    }

    /**
     * Only the child list changes; the child's parent link is left untouched here and in the other
     * adders.
     */
    public void addFirstChild(PlanNode child) {
        children.add(0, child);
    }

    public void addLastChild(PlanNode child) {
        children.add(child);
    }

    public void addChildren(Collection otherChildren) {
        children.addAll(otherChildren);
    }

    /**
     * Removes only the first equal entry; a child that is not present is ignored.
     */
    public void removeChild(PlanNode child) {
        children.remove(child);
    }

    public Set getGroups() {
        return groups;
    }

    public void addGroup(Object group) {
        groups.add(group);
    }

    public void addGroups(Collection newGroups) {
        groups.addAll(newGroups);
    }

    public Object getProperty(Info key) {
        return properties.get(key);
    }

    public void setProperty(Info key, Object value) {
        properties.put(key, value);
    }

    public void removeProperty(Info key) {
        properties.remove(key);
    }

    /**
     * True only for Boolean.TRUE; an absent key, FALSE or a non-Boolean value all give false.
     */
    public boolean hasBooleanProperty(Info key) {
        return Boolean.TRUE.equals(properties.get(key));
    }

    public String toString() {
        StringBuffer str = new StringBuffer();
        appendTree(str, 0);
        return str.toString();
    }

    private void appendTree(StringBuffer str, int level) {
        for (int i = 0; i < level; i++) {
            str.append("  "); //$NON-NLS-1$
        }
        // Each line shows the type name and the group set, after two spaces per level of depth.
        str.append(NodeTypes.nodeTypeToString(type)).append(groups);
        Iterator iter = properties.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            // Properties holding empty collections, and the OUTPUT_COLUMNS property, are left out;
            // the rest print in HashMap order, which is not fixed.
            if (entry.getValue() instanceof Collection && ((Collection) entry.getValue()).isEmpty()) {
                continue;
            }
            if (entry.getKey() != Info.OUTPUT_COLUMNS) {
                str.append(' ').append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        str.append('\n');
        iter = children.iterator();
        while (iter.hasNext()) {
            ((PlanNode) iter.next()).appendTree(str, level + 1);
        }
    }
}

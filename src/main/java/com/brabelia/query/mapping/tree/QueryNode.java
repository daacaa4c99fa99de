package com.brabelia.query.mapping.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A node of an XML document's mapping tree: an element name, its properties
 * ({@link NodeConstants.Props}) and its child nodes.
 */
public class QueryNode implements Cloneable {

    private final String name;
    private QueryNode parent;
    private List children = new ArrayList();
    private Map properties = new HashMap();

    public QueryNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public QueryNode getParent() {
        return parent;
    }

    /** @return the children, a live list */
    public List getChildren() {
        return children;
    }

    public void addChild(QueryNode child) {
        child.parent = this;
        children.add(child);
    }

    public Object getProperty(Integer key) {
        return properties.get(key);
    }

    public void setProperty(Integer key, Object value) {
        properties.put(key, value);
    }

    /**
     * @param path the names from the given node down, ignoring case
     * @return the node at the end of the path, or null
     */
    public static QueryNode findNode(QueryNode node, String[] path) {
        if (node == null || path.length == 0 || !node.name.equalsIgnoreCase(path[0])) {
            return null;
        }
        for (int i = 1; i < path.length && node != null; i++) {
            QueryNode next = null;
            for (Iterator iter = node.children.iterator(); next == null && iter.hasNext();) {
                QueryNode child = (QueryNode)iter.next();
                if (child.name.equalsIgnoreCase(path[i])) {
                    next = child;
                }
            }
            node = next;
        }
        return node;
    }

    /** @return a deep copy, without a parent */
    public Object clone() {
        QueryNode copy = new QueryNode(name);
        copy.properties = new HashMap(properties);
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            copy.addChild((QueryNode)((QueryNode)iter.next()).clone());
        }
        return copy;
    }

    public String toString() {
        return name + properties + children;
    }
}

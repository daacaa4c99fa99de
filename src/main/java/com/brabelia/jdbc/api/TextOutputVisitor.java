package com.brabelia.jdbc.api;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes a plan description as indented text: a line with each node's name, its properties one a
 * line below it as "key: value", and its child nodes below those, each level indented further.
 */
public class TextOutputVisitor {

    private final DisplayHelper helper;
    private final String indent;
    private final StringBuffer text = new StringBuffer();

    /**
     * @param helper names the nodes and orders their properties
     * @param indent the number of spaces each level is indented by
     */
    public TextOutputVisitor(DisplayHelper helper, int indent) {
        this.helper = helper;
        StringBuffer spaces = new StringBuffer();
        for (int i = 0; i < indent; i++) {
            spaces.append(' ');
        }
        this.indent = spaces.toString();
    }

    /**
     * Adds the text of the plan whose root node is given.
     */
    public void visit(Map plan) {
        visit(plan, ""); //$NON-NLS-1$
    }

    private void visit(Map node, String margin) {
        appendLine(margin, helper.getName(node));
        String inner = margin + indent;
        Iterator keys = helper.getOrderedProperties(node).iterator();
        while (keys.hasNext()) {
            String key = (String)keys.next();
            Object value = node.get(key);
            if (!isNodes(value)) {
                appendLine(inner, key + ": " + value); //$NON-NLS-1$
            }
        }
        keys = helper.getOrderedProperties(node).iterator();
        while (keys.hasNext()) {
            Object value = node.get(keys.next());
            if (value instanceof Map) {
                visit((Map)value, inner);
            } else if (isNodes(value)) {
                for (Iterator children = ((Collection)value).iterator(); children.hasNext();) {
                    visit((Map)children.next(), inner);
                }
            }
        }
    }

    /**
     * A value holds child nodes when it is a node itself or a non-empty collection of nodes.
     */
    private static boolean isNodes(Object value) {
        if (value instanceof Map) {
            return true;
        }
        if (!(value instanceof Collection) || ((Collection)value).isEmpty()) {
            return false;
        }
        for (Iterator i = ((Collection)value).iterator(); i.hasNext();) {
            if (!(i.next() instanceof Map)) {
                return false;
            }
        }
        return true;
    }

    private void appendLine(String margin, String line) {
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(margin).append(line);
    }

    /**
     * The text of every plan visited so far.
     */
    public String getText() {
        return text.toString();
    }

}

package com.brabelia.query.sql;

/**
 * A node of the query language model: commands, clauses, criteria and expressions.
 * toString() of every node prints SQL that the parser reads back.
 */
public interface LanguageObject extends Cloneable {

    /**
     * Calls the visit method of the visitor that takes this node's class.
     */
    void acceptVisitor(LanguageVisitor visitor);

    /**
     * A deep copy of this node.
     */
    Object clone();
}

package com.brabelia.query.planner.relational;

import java.util.LinkedList;

/**
 * The rules still to run on a plan; the top rule runs first.
 */
public class RuleStack {

    private LinkedList rules = new LinkedList();

    public void push(OptimizerRule rule) {
        rules.addFirst(rule);
    }

    public OptimizerRule pop() {
        return (OptimizerRule) rules.removeFirst();
    }

    public boolean isEmpty() {
        return rules.isEmpty();
    }

    /**
     * Removes every occurrence of the rule.
     */
    public void remove(OptimizerRule rule) {
        while (rules.remove(rule)) {
        }
    }
}

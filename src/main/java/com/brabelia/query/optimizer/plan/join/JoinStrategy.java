package com.brabelia.query.optimizer.plan.join;

/**
 * How a join node joins its two sides. DEFAULT is left to the optimizer's strategy choice.
 */
public enum JoinStrategy {
    DEFAULT, NESTED_LOOP, MERGE, HASH
}

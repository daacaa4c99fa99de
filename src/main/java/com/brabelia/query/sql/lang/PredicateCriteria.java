package com.brabelia.query.sql.lang;

/**
 * A single predicate, as opposed to AND/OR/NOT of criteria.
 */
public abstract class PredicateCriteria extends Criteria {
}

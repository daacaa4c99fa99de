package com.brabelia.query.analysis;

/**
 * A note that the resolver or planner records about a command, such as a materialized view used
 * or passed over.
 */
public class ValidationFailure {

    private String category;
    private String message;
    private Object object;
    private int level;

    public ValidationFailure(String category, String message, Object object, int level) {
        this.category = category;
        this.message = message;
        this.object = object;
        this.level = level;
    }

    public String getCategory() {
        return category;
    }

    public String getMessage() {
        return message;
    }

    public Object getObject() {
        return object;
    }

    public int getLevel() {
        return level;
    }

    public String toString() {
        return category + ": " + message; //$NON-NLS-1$
    }
}

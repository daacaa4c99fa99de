package com.brabelia.query.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of procedure variables in one scope. A scope sees the variables of the scopes it
 * is nested in. Passed to the evaluators next to the row.
 */
public class VariableContext {

    private final Map variables = new HashMap();
    private final VariableContext parentContext;

    public VariableContext() {
        this(null);
    }

    public VariableContext(VariableContext parentContext) {
        this.parentContext = parentContext;
    }

    /**
     * Sets the value in the scope that has the variable, or in this one when none has it.
     */
    public void setValue(Object variable, Object value) {
        VariableContext scope = this;
        while (scope != null && !scope.variables.containsKey(variable)) {
            scope = scope.parentContext;
        }
        (scope == null ? this : scope).variables.put(variable, value);
    }

    public boolean containsVariable(Object variable) {
        return variables.containsKey(variable) || (parentContext != null && parentContext.containsVariable(variable));
    }

    /**
     * @return the value of the variable in the nearest scope that has it, or null
     */
    public Object getValue(Object variable) {
        if (variables.containsKey(variable)) {
            return variables.get(variable);
        }
        return parentContext == null ? null : parentContext.getValue(variable);
    }
}

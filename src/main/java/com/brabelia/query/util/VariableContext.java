package com.brabelia.query.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.util.ElementCollector;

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
     * A scope with the values that the elements of an enclosing query, which a subquery names,
     * have in that query's row (laid out as the element map says; none when it is null).
     */
    public VariableContext(VariableContext parentContext, LanguageObject subquery, Map elements, List tuple) {
        this(parentContext);
        for (Iterator i = ElementCollector.getExternalReferences(subquery).iterator(); elements != null && i.hasNext();) {
            Object element = i.next();
            Integer index = (Integer)elements.get(element);
            if (index != null) {
                variables.put(element, tuple.get(index.intValue()));
            }
        }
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

    /**
     * Sets the value in this scope, over the one of any scope it is nested in (a variable declared here).
     */
    public void declare(Object variable, Object value) {
        variables.put(variable, value);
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

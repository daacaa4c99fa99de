/*
 * Holds what one source supports in three collections that only the setters fill: a map of
 * capability flags, a set of function names kept in lower case, and a map of free-form source
 * properties. The SourceCapabilities queries read them back.
 */
package com.brabelia.query.optimizer.capabilities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Source capabilities kept in maps; a capability or function not set is not supported.
 */
public class BasicSourceCapabilities implements SourceCapabilities, Serializable {

    private String scope;
    private Map capabilities = new HashMap();
    private Set functions = new HashSet();
    private Map properties = new HashMap();

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public boolean supportsCapability(String capability) {
        // A key that was never set and a key set to false both read as unsupported, so only an
        // explicit true enables a capability.
        return Boolean.TRUE.equals(capabilities.get(capability));
    }

    public void setCapabilitySupport(String capability, boolean supports) {
        capabilities.put(capability, Boolean.valueOf(supports));
    }

    public boolean supportsFunction(String functionName) {
        // Names are lower-cased both when stored and when looked up, so "UPPER" and "upper" are
        // one function; a null name reads as unsupported.
        return functionName != null && functions.contains(functionName.toLowerCase());
    }

    public void setFunctionSupport(String functionName, boolean supports) {
        if (supports) {
            functions.add(functionName.toLowerCase());
        } else {
            functions.remove(functionName.toLowerCase());
        }
    }

    public Object getSourceProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public void setSourceProperty(String propertyName, Object value) {
        properties.put(propertyName, value);
    }
}

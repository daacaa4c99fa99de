package com.brabelia.query.optimizer.capabilities;

/**
 * What a source can evaluate, under the capability keys that CapabilitiesConverter sets
 * ("QUERY.FROM.JOIN", "QUERY.WHERE.COMPARE.EQ", ...), and the functions it supports.
 */
public interface SourceCapabilities {

    String getScope();

    boolean supportsCapability(String capability);

    boolean supportsFunction(String functionName);

    Object getSourceProperty(String propertyName);
}

package com.brabelia.core.id;

/**
 * Makes identifiers of one protocol.
 */
public interface ObjectIDFactory {

    /**
     * @return the protocol, which names the factory in {@link IDGenerator#getFactory(String)}
     */
    public String getProtocol();

    /**
     * @return a new identifier, different from every one made before
     */
    public ObjectID create();
}

package com.brabelia.core.id;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes object identifiers through factories found by their protocol. A new generator knows the
 * UUID factory (<code>mmuuid</code>) and the integer factory (<code>mmint</code>); its default
 * factory is the one given, and the shared instance ({@link #getInstance()}) makes UUIDs.
 */
public class IDGenerator {

    private static IDGenerator instance;

    private Map factories = new HashMap();
    private ObjectIDFactory defaultFactory;

    /**
     * @return the shared generator, whose default factory makes UUIDs
     */
    public static synchronized IDGenerator getInstance() {
        if (instance == null) {
            instance = new IDGenerator(new UUIDFactory());
        }
        return instance;
    }

    /**
     * A generator whose default factory is the given one (e.g. an {@link IntegerIDFactory} for
     * numbering the nodes of a query plan).
     */
    public IDGenerator(ObjectIDFactory defaultFactory) {
        addFactory(new UUIDFactory());
        addFactory(new IntegerIDFactory());
        addFactory(defaultFactory);
        this.defaultFactory = defaultFactory;
    }

    private void addFactory(ObjectIDFactory factory) {
        factories.put(factory.getProtocol(), factory);
    }

    /**
     * @return the factory of the protocol, or null if there is none
     */
    public ObjectIDFactory getFactory(String protocol) {
        return (ObjectIDFactory) factories.get(protocol);
    }

    public ObjectIDFactory getDefaultFactory() {
        return defaultFactory;
    }

    /**
     * @return a new identifier from the default factory
     */
    public ObjectID create() {
        return defaultFactory.create();
    }
}

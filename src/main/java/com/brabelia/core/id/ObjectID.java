package com.brabelia.core.id;

import java.io.Serializable;

/**
 * An identifier of an object, made by an {@link ObjectIDFactory}. Its string form starts with the
 * protocol of its factory, e.g. <code>mmuuid:...</code>.
 */
public interface ObjectID extends Serializable {

    /**
     * @return the protocol of the factory that made the identifier
     */
    public String getProtocol();
}

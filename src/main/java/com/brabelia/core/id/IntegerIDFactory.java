package com.brabelia.core.id;

/**
 * Makes integer identifiers counting up from 1, of the protocol <code>mmint</code>.
 */
public class IntegerIDFactory implements ObjectIDFactory {

    public static final String PROTOCOL = "mmint"; //$NON-NLS-1$

    private int last = 0;

    public String getProtocol() {
        return PROTOCOL;
    }

    public synchronized ObjectID create() {
        return new IntegerID(++last);
    }
}

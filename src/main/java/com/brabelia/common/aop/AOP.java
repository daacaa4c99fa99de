package com.brabelia.common.aop;

/**
 * Tells whether instances are built through {@link ProxyFactory}: on when the system property
 * <code>com.brabelia.aop.useproxy</code> is <code>true</code>.
 */
public class AOP {

    public static boolean useproxy() {
        return Boolean.getBoolean("com.brabelia.aop.useproxy"); //$NON-NLS-1$
    }
}

package com.brabelia.common.aop;

import java.lang.reflect.InvocationTargetException;

/**
 * Builds an instance of a class through the constructor of the given parameter types.
 */
public class ProxyFactory {

    public static Object extend(Class type, Class[] parameterTypes, Object[] args) {
        try {
            return type.getConstructor(parameterTypes).newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getTargetException());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

package com.brabelia.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Shows an object of the driver as the JDBC interfaces given: each call goes to the object's
 * public method of the same name and parameter types; a method the object lacks throws
 * SQLFeatureNotSupportedException.
 */
class JDBCProxy implements InvocationHandler {

    private final Object target;

    private JDBCProxy(Object target) {
        this.target = target;
    }

    static Object wrap(Object target, Class[] interfaces) {
        return Proxy.newProxyInstance(JDBCProxy.class.getClassLoader(), interfaces, new JDBCProxy(target));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("equals") && args[0] != null && Proxy.isProxyClass(args[0].getClass()) //$NON-NLS-1$
            && Proxy.getInvocationHandler(args[0]) instanceof JDBCProxy) {
            // a proxy equals one of the same object (a statement's connection is its connection)
            args = new Object[] {((JDBCProxy)Proxy.getInvocationHandler(args[0])).target};
        }
        Method implementation;
        try {
            implementation = target.getClass().getMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            throw new SQLFeatureNotSupportedException(JDBCPlugin.Util.getString("JDBCProxy.not_supported", method.getName())); //$NON-NLS-1$
        }
        try {
            return implementation.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}

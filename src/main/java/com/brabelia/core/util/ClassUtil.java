package com.brabelia.core.util;

/**
 * Helpers about classes.
 */
public class ClassUtil {

    /**
     * @param object a class, or an object whose class is meant
     * @return the name of the class without its package (e.g. "MMShell"), with the name of the
     *         enclosing class for a nested class (e.g. "Map.Entry")
     */
    public static String getSimpleClassName(Object object) {
        Class clazz = object instanceof Class ? (Class) object : object.getClass();
        String name = clazz.getName();
        return name.substring(name.lastIndexOf('.') + 1).replace('$', '.');
    }
}

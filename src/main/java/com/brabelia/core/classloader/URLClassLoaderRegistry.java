package com.brabelia.core.classloader;

import java.io.File;

/**
 * Knows the folder that holds the jars of the plugins, against which the class loaders of
 * plugins resolve their jar names.
 */
public class URLClassLoaderRegistry {

    private static File baseFolder;

    /**
     * @param folder the folder of the plugin jars
     */
    public static synchronized void setBaseFolder(String folder) {
        baseFolder = new File(folder);
    }
}

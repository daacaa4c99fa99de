package com.brabelia.modeler.core;

import com.brabelia.modeler.internal.core.ModelerCoreConfiguration;

/**
 * The modeler's entry point.
 */
public class ModelerCore {

    private static final ModelerCoreConfiguration CONFIGURATION = new ModelerCoreConfiguration();

    /**
     * @return the configuration of the metamodels, resource factories and other extensions, as
     * read from the plugin files
     */
    public static ModelerCoreConfiguration getConfiguration() {
        return CONFIGURATION;
    }
}

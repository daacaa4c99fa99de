package com.brabelia.modeler.internal.core;

import com.brabelia.modeler.internal.core.container.ContainerImpl;

/**
 * Edits models in the modeler's container.
 */
public class ModelEditorImpl {

    private static ContainerImpl container;

    /**
     * Sets the container whose models are edited, the one the shell's VDB context uses.
     */
    public static void setContainer(ContainerImpl modelContainer) {
        container = modelContainer;
    }
}

package com.brabelia.modeler.core.workspace;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * The workspace as the modeler sees it: its projects hold models. Over the modeler's plain-folder
 * workspace every open project is a model project.
 */
public class ModelWorkspace {

    /**
     * @return the model project of the resource (the resource's project when it is open), or null
     */
    public IProject findModelProject(IResource resource) {
        IProject project = resource.getProject();
        return project != null && project.isOpen() ? project : null;
    }
}

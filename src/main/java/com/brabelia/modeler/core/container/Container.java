package com.brabelia.modeler.core.container;

import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * A set of model resources that load, refer to each other and save together.
 */
public interface Container extends ResourceSet {
}

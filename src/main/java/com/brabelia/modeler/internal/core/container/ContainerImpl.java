package com.brabelia.modeler.internal.core.container;

import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.core.container.Container;
import com.brabelia.modeler.internal.core.MetamodelDescriptorImpl;

import java.util.Iterator;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

/**
 * A container over an EMF resource set that knows the metamodels and the resource factories of
 * the modeler configuration ({@link ModelerCore#getConfiguration()}).
 */
public class ContainerImpl extends ResourceSetImpl implements Container {

    /**
     * @throws Exception if a configured package or factory class can't be loaded
     */
    public ContainerImpl() throws Exception {
        for (Iterator iter = ModelerCore.getConfiguration().getMetamodelDescriptors().iterator(); iter.hasNext();) {
            MetamodelDescriptorImpl descriptor = (MetamodelDescriptorImpl)iter.next();
            EPackage pkg = descriptor.getEPackage();
            if (pkg != null) {
                getPackageRegistry().put(descriptor.getURI(), pkg);
            }
        }
        for (Iterator iter = ModelerCore.getConfiguration().getResourceDescriptors().iterator(); iter.hasNext();) {
            ResourceDescriptorImpl descriptor = (ResourceDescriptorImpl)iter.next();
            Resource.Factory factory = descriptor.getResourceFactory();
            for (Iterator exts = descriptor.getExtensions().iterator(); exts.hasNext();) {
                getResourceFactoryRegistry().getExtensionToFactoryMap().put((String)exts.next(), factory);
            }
            for (Iterator protocols = descriptor.getProtocols().iterator(); protocols.hasNext();) {
                getResourceFactoryRegistry().getProtocolToFactoryMap().put((String)protocols.next(), factory);
            }
        }
    }

    /**
     * @return the resource set that holds the container's resources: the container itself
     */
    public ResourceSet getResourceSet() {
        return this;
    }
}

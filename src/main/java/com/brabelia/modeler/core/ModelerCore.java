package com.brabelia.modeler.core;

import com.brabelia.core.id.IDGenerator;
import com.brabelia.core.id.UUIDFactory;
import com.brabelia.metamodels.core.impl.CorePackageImpl;
import com.brabelia.metamodels.xml.impl.XmlPackageImpl;
import com.brabelia.metamodels.relational.impl.RelationalPackageImpl;
import com.brabelia.metamodels.relationship.impl.RelationshipPackageImpl;
import com.brabelia.modeler.core.container.Container;
import com.brabelia.modeler.core.types.DatatypeManager;
import com.brabelia.modeler.core.workspace.ModelWorkspace;
import com.brabelia.modeler.internal.core.ModelEditorImpl;
import com.brabelia.modeler.internal.core.ModelerCoreConfiguration;
import com.brabelia.modeler.internal.core.container.ContainerImpl;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.modeler.internal.core.resource.xmi.MtkXmiResourceImpl;
import com.brabelia.modeler.internal.core.workspace.FileWorkspace;

import java.io.File;
import java.util.HashMap;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;

/**
 * The modeler's entry point.
 */
public class ModelerCore {

    public static final String PLUGIN_ID = "com.brabelia.modeler.core"; //$NON-NLS-1$

    private static final ModelerCoreConfiguration CONFIGURATION = new ModelerCoreConfiguration();
    private static final ModelEditor MODEL_EDITOR = new ModelEditorImpl();
    private static final ThreadLocal TXN = new ThreadLocal();
    private static final ModelWorkspace MODEL_WORKSPACE = new ModelWorkspace();

    private static IWorkspace workspace;
    private static Container modelContainer;
    private static DatatypeManager datatypeManager;

    /**
     * @return the configuration of the metamodels, resource factories and other extensions, as
     * read from the plugin files
     */
    public static ModelerCoreConfiguration getConfiguration() {
        return CONFIGURATION;
    }

    /**
     * Starts a transaction on the current thread unless one is open there.
     * @return whether a transaction was started, and is to be committed by the caller
     */
    public static boolean startTxn(boolean significant, boolean undoable, String description, Object source) {
        if (TXN.get() != null) {
            return false;
        }
        TXN.set(description == null ? "" : description); //$NON-NLS-1$
        return true;
    }

    /**
     * Commits the transaction open on the current thread.
     */
    public static void commitTxn() {
        TXN.set(null);
    }

    /**
     * @return the workspace: its root is the folder of the <code>osgi.instance.area</code> system
     * property (as in Eclipse), else the current folder
     */
    public static synchronized IWorkspace getWorkspace() {
        if (workspace == null) {
            String area = System.getProperty("osgi.instance.area", System.getProperty("user.dir")); //$NON-NLS-1$ //$NON-NLS-2$
            workspace = FileWorkspace.create(area.startsWith("file:") ? new File(java.net.URI.create(area)) : new File(area)); //$NON-NLS-1$
        }
        return workspace;
    }

    /**
     * @return the workspace's model projects
     */
    public static ModelWorkspace getModelWorkspace() {
        return MODEL_WORKSPACE;
    }

    /**
     * @return the container of the workspace's models. It knows every model file: asked for the
     * resource of an existing file that it doesn't hold, it gives one, unloaded.
     */
    public static synchronized Container getModelContainer() throws CoreException {
        if (modelContainer == null) {
            try {
                modelContainer = configure(new ContainerImpl() {
                    public Resource getResource(URI uri, boolean loadOnDemand) {
                        Resource result = super.getResource(uri, loadOnDemand);
                        if (result == null && uri.isFile() && new File(uri.toFileString()).isFile()) {
                            result = createResource(uri);
                        }
                        return result;
                    }
                });
            } catch (Exception e) {
                throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
            }
        }
        return modelContainer;
    }

    /**
     * @param name the container's name, for the reader
     * @return a new, empty container of models
     */
    public static Container createContainer(String name) throws CoreException {
        try {
            return configure(new ContainerImpl());
        } catch (Exception e) {
            throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
        }
    }

    /**
     * Makes a container create XMI model resources and XSD datatype resources, know the
     * metamodels and find the built-in datatypes; the objects of its models get new ids.
     */
    private static ContainerImpl configure(ContainerImpl container) throws Exception {
        EmfResource.setObjectIDFactory(IDGenerator.getInstance().getFactory(UUIDFactory.PROTOCOL));
        container.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xmi", new ResourceFactoryImpl() { //$NON-NLS-1$
            public Resource createResource(URI uri) {
                return new MtkXmiResourceImpl(uri);
            }
        });
        container.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xsd", new XSDResourceFactoryImpl()); //$NON-NLS-1$
        container.getPackageRegistry().put(CorePackageImpl.eNS_URI, CorePackageImpl.eINSTANCE);
        container.getPackageRegistry().put(RelationalPackageImpl.eNS_URI, RelationalPackageImpl.eINSTANCE);
        container.getPackageRegistry().put(XmlPackageImpl.eNS_URI, XmlPackageImpl.eINSTANCE);
        container.getPackageRegistry().put(RelationshipPackageImpl.eNS_URI, RelationshipPackageImpl.eINSTANCE);
        container.getPackageRegistry().put(UMLPackage.eNS_URI, UMLPackage.eINSTANCE);
        container.setURIResourceMap(new HashMap());
        container.getURIResourceMap().put(URI.createURI(DatatypeManager.BUILT_IN_NAMESPACE),
                                          getWorkspaceDatatypeManager().getBuiltInDatatypesResource());
        return container;
    }

    /**
     * @return the datatype manager of the workspace, which knows the built-in datatypes
     */
    public static synchronized DatatypeManager getWorkspaceDatatypeManager() {
        if (datatypeManager == null) {
            try {
                datatypeManager = new DatatypeManager();
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return datatypeManager;
    }

    /**
     * @return the editor of the models
     */
    public static ModelEditor getModelEditor() {
        return MODEL_EDITOR;
    }
}

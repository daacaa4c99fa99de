package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.dqp.tools.mmshell.config.SourceType;
import com.brabelia.metamodels.relational.impl.RelationalPackageImpl;
import com.brabelia.modeler.core.container.Container;
import com.brabelia.modeler.internal.core.container.ContainerImpl;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.tools.toolshell.CommandContext;
import com.brabelia.tools.toolshell.ToolShell;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * The VDB open in the shell. A VDB is a folder of model files (<code>&lt;source&gt;.xmi</code>),
 * each an {@link EmfResource} of the relational metamodel. Each model has an annotation of the
 * relational metamodel that tells its type ({@link #PHYSICAL} or {@link #VIRTUAL}); a physical
 * model has one with the JDBC connection properties of its source, and one with the options of
 * its last import.
 */
public class VDBContext implements CommandContext {

    /** The file extension of the model files. */
    public static final String MODEL_EXTENSION = "xmi"; //$NON-NLS-1$
    /** The folder under the shell directory that holds the plugin folders and the known VDB list. */
    public static final String CONFIG_FOLDER = "plugins"; //$NON-NLS-1$

    /** The model annotation's key of the model type. */
    public static final String MODEL_TYPE = "modelType"; //$NON-NLS-1$
    public static final String PHYSICAL = "PHYSICAL"; //$NON-NLS-1$
    public static final String VIRTUAL = "VIRTUAL"; //$NON-NLS-1$
    /** The source of the annotation of the connection properties. */
    public static final String CONNECTION = "connection"; //$NON-NLS-1$
    /** The source of the annotation of the import options. */
    public static final String IMPORT = "import"; //$NON-NLS-1$
    /** The connection properties: the JDBC driver class, URL, user and password. */
    public static final String DRIVER = "driver"; //$NON-NLS-1$
    public static final String URL = "url"; //$NON-NLS-1$
    public static final String USER = "user"; //$NON-NLS-1$
    public static final String PASSWORD = "password"; //$NON-NLS-1$

    /** The folders of the VDBs open in the shells of this JVM by their names in upper case: the query server serves them. */
    private static final Map OPEN_VDBS = Collections.synchronizedMap(new HashMap());

    private ToolShell toolShell;
    private File workspaceDirectory;
    private File vdbFile;
    private ContainerImpl container;

    public void setToolShell(ToolShell shell) {
        this.toolShell = shell;
    }

    /**
     * Sets the folder that relative VDB paths are resolved against (default: the current folder).
     */
    public void setWorkspaceDirectory(File directory) {
        this.workspaceDirectory = directory;
    }

    /**
     * @return the folder of the shell's configuration, <code>&lt;shell directory&gt;/plugins</code>,
     * made if missing
     */
    public File getConfigDirectory() {
        File dir = new File(toolShell.getShellDirectory(), CONFIG_FOLDER);
        dir.mkdirs();
        return dir;
    }

    /**
     * @return the container of the models; made on first use from the modeler configuration
     */
    public Container getContainer() throws Exception {
        if (container == null) {
            container = new ContainerImpl();
        }
        return container;
    }

    /**
     * @param path a file or folder (a VDB folder, an archive), relative to the workspace folder if
     *        one is set
     * @return the file, canonical
     */
    public File resolvePath(String path) throws IOException {
        File file = new File(path);
        if (!file.isAbsolute() && workspaceDirectory != null) {
            file = new File(workspaceDirectory, path);
        }
        return file.getCanonicalFile();
    }

    /**
     * Closes the open VDB and opens the VDB folder, making a new empty VDB if it doesn't exist.
     * @return true if the VDB is new
     */
    public boolean open(File folder) throws Exception {
        close();
        boolean created = !folder.exists();
        if (created && !folder.mkdirs() || !folder.isDirectory()) {
            throw new IOException(DQPToolsPlugin.UTIL.getString("VDBContext.not_a_folder", folder)); //$NON-NLS-1$
        }
        getContainer();
        vdbFile = folder;
        OPEN_VDBS.put(folder.getName().toUpperCase(), folder);
        return created;
    }

    /** @return the folder of the VDB of that name open in a shell of this JVM, or null */
    public static File getOpenVDBFolder(String name) {
        return (File)OPEN_VDBS.get(name.toUpperCase());
    }

    /** @return the folder of the open VDB, or null if none is open */
    public File getVDBFile() {
        return vdbFile;
    }

    /** @return the name of the open VDB (its folder's name), or null if none is open */
    public String getVDBName() {
        return vdbFile == null ? null : vdbFile.getName();
    }

    /**
     * @return the names of the sources of the open VDB, sorted
     */
    public List getSourceNames() {
        List names = new ArrayList();
        File[] files = vdbFile.listFiles();
        String suffix = '.' + MODEL_EXTENSION;
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (files[i].isFile() && name.endsWith(suffix)) {
                names.add(name.substring(0, name.length() - suffix.length()));
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * @return the model of the source (its name in any letter case), loaded on first use, or null if
     * the open VDB has no such source
     */
    public Object findResource(String source) {
        for (Iterator iter = getSourceNames().iterator(); iter.hasNext();) {
            String name = (String)iter.next();
            if (name.equalsIgnoreCase(source)) {
                return container.getResource(getModelURI(name), true);
            }
        }
        return null;
    }

    /**
     * @return the source's name as its model file spells it
     */
    public String getSourceName(EmfResource resource) {
        String name = resource.getURI().lastSegment();
        return name.substring(0, name.length() - MODEL_EXTENSION.length() - 1);
    }

    private URI getModelURI(String source) {
        return URI.createFileURI(new File(vdbFile, source + '.' + MODEL_EXTENSION).getAbsolutePath());
    }

    /**
     * Makes the (unsaved) model of a new source of the given model type.
     */
    public EmfResource createResource(String source, String modelType) {
        EmfResource resource = (EmfResource)container.createResource(getModelURI(source));
        resource.getAnnotation(RelationalPackageImpl.eNS_URI, true).getDetails().put(MODEL_TYPE, modelType);
        return resource;
    }

    /**
     * Saves the model, printing the error if that fails.
     * @return true if the model is saved
     */
    public boolean saveResource(EmfResource resource) {
        try {
            resource.save(Collections.EMPTY_MAP);
            return true;
        } catch (IOException err) {
            toolShell.printlnException(err);
            return false;
        }
    }

    /**
     * Removes the source's model from the VDB and deletes its file.
     */
    public void removeResource(EmfResource resource) throws IOException {
        resource.unload();
        container.getResources().remove(resource);
        resource.delete(Collections.EMPTY_MAP);
    }

    /**
     * Gives the source's model a new name: saved under the new name, the old file deleted.
     */
    public void renameResource(EmfResource resource, String newName) throws IOException {
        File oldFile = new File(resource.getURI().toFileString());
        resource.setURI(getModelURI(newName));
        resource.save(Collections.EMPTY_MAP);
        oldFile.delete();
    }

    /**
     * Makes the changes of the VDB's models take effect in queries: the query connection is closed,
     * and the next statement connects to the VDB afresh.
     */
    public void activate() {
        toolShell.getDatabaseConnectionContext().close();
    }

    /**
     * @return the JDBC connection properties of the source's model (a copy)
     */
    public Properties getConnectionProperties(EmfResource resource) {
        return getAnnotationProperties(resource, CONNECTION);
    }

    /**
     * Sets the given JDBC connection properties of the source's model (unsaved).
     */
    public void setConnectionProperties(EmfResource resource, Properties properties) {
        resource.getAnnotation(CONNECTION, true).getDetails().putAll((Map)properties);
    }

    /**
     * @return a copy of the details of the model's annotation of the source; empty if it has none
     */
    public Properties getAnnotationProperties(EmfResource resource, String annotationSource) {
        Properties props = new Properties();
        if (resource.getAnnotation(annotationSource, false) != null) {
            props.putAll(resource.getAnnotation(annotationSource, false).getDetails().map());
        }
        return props;
    }

    /**
     * @return the type of the source, by the driver class of its connection properties
     */
    public SourceType getSourceType(String source) throws IOException {
        EmfResource resource = (EmfResource)findResource(source);
        return SourceType.forDriver(getConnectionProperties(resource).getProperty(DRIVER));
    }

    /**
     * Closes the open VDB: its models are unloaded.
     * @see com.brabelia.tools.toolshell.CommandContext#close()
     */
    public void close() {
        if (container != null) {
            for (Iterator iter = container.getResources().iterator(); iter.hasNext();) {
                ((Resource)iter.next()).unload();
            }
            container.getResources().clear();
        }
        if (vdbFile != null) {
            OPEN_VDBS.remove(vdbFile.getName().toUpperCase());
        }
        vdbFile = null;
    }
}

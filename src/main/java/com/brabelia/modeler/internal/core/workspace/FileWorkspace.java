/*
 * Answers Eclipse resource calls from java.io files so the modeler can work on a folder tree with
 * no Eclipse workspace running. create wraps the root folder in an IWorkspace proxy; every
 * resource handed out is a new proxy whose FileWorkspace handler holds the same root folder plus
 * that resource's absolute workspace path. invoke dispatches on the method name and answers from
 * that path and the file it maps to, reading the disk on each call rather than caching.
 */
package com.brabelia.modeler.internal.core.workspace;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * The modeler's workspace over plain folders, outside a running Eclipse workspace: the root is a
 * folder, its sub-folders are the projects (always open), and below them are folders and files.
 * The workspace and each of its resources are proxies of the Eclipse interfaces; the members that
 * a plain folder can't serve throw {@link UnsupportedOperationException}.
 */
public class FileWorkspace implements InvocationHandler {

    /**
     * Absolute folder shared by every proxy that descends from one create call; all paths resolve
     * below it.
     */
    private final File root;
    private final IPath path;
    /**
     * True only for the IWorkspace proxy, which shares Path.ROOT with the root resource; equals
     * and toString use it to tell the two apart.
     */
    private final boolean workspace;

    private FileWorkspace(File root, IPath path, boolean workspace) {
        this.root = root;
        this.path = path;
        this.workspace = workspace;
    }

    /**
     * @return the workspace whose root is the folder
     */
    public static IWorkspace create(File root) {
        return (IWorkspace)Proxy.newProxyInstance(IWorkspace.class.getClassLoader(), new Class[] {IWorkspace.class},
                                                  new FileWorkspace(root.getAbsoluteFile(), Path.ROOT, true));
    }

    private Object resource(IPath resourcePath) {
        File file = file(resourcePath);
        Class type;
        // The segment count picks the interface: none is the root, one a project, and deeper a
        // file when a regular file is on disk at that moment, otherwise a folder, so "/p/a.xmi"
        // with nothing on disk yet gets IFolder.
        if (resourcePath.segmentCount() == 0) {
            type = IWorkspaceRoot.class;
        } else if (resourcePath.segmentCount() == 1) {
            type = IProject.class;
        } else {
            type = file.isFile() ? IFile.class : IFolder.class;
        }
        return Proxy.newProxyInstance(IResource.class.getClassLoader(), new Class[] {type},
                                      new FileWorkspace(root, resourcePath.makeAbsolute(), false));
    }

    private File file(IPath resourcePath) {
        // Dropping the leading separator makes the path resolve under root: "/p/m.xmi" becomes
        // root/p/m.xmi in the platform's separators.
        return new File(root, resourcePath.makeRelative().toOSString());
    }

    private int type() {
        // Unlike the interface fixed when the proxy was made, the type is read from disk at each
        // call, so it follows a file that has since appeared.
        switch (path.segmentCount()) {
            case 0: return IResource.ROOT;
            case 1: return IResource.PROJECT;
            default: return file(path).isFile() ? IResource.FILE : IResource.FOLDER;
        }
    }

    /**
     * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
     */
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        File file = file(path);
        // Two proxies are equal when both have a FileWorkspace handler with the same path and
        // workspace flag, so separately made proxies for one path compare equal.
        if (name.equals("equals")) { //$NON-NLS-1$
            return Boolean.valueOf(args[0] != null && Proxy.isProxyClass(args[0].getClass())
                && Proxy.getInvocationHandler(args[0]) instanceof FileWorkspace
                && ((FileWorkspace)Proxy.getInvocationHandler(args[0])).path.equals(path)
                && ((FileWorkspace)Proxy.getInvocationHandler(args[0])).workspace == workspace);
        } else if (name.equals("hashCode")) { //$NON-NLS-1$
            // Hashing the path alone agrees with equals, since equal proxies share a path.
            return Integer.valueOf(path.hashCode());
        } else if (name.equals("toString")) { //$NON-NLS-1$
            return (workspace ? "Workspace " : "") + path; //$NON-NLS-1$ //$NON-NLS-2$
        } else if (name.equals("getRoot")) { //$NON-NLS-1$
            return resource(Path.ROOT);
        } else if (name.equals("getWorkspace")) { //$NON-NLS-1$
            return create(root);
        } else if (name.equals("findMember")) { //$NON-NLS-1$
            IPath member = path.append(args[0] instanceof IPath ? (IPath)args[0] : new Path((String)args[0]));
            // As in Eclipse, the root holds only projects (folders).
            return file(member).exists() && (member.segmentCount() != 1 || file(member).isDirectory()) ? resource(member) : null;
        } else if (name.equals("getProject") && args != null) { //$NON-NLS-1$
            // The one-argument getProject of the workspace root; the proxy is made whether or not
            // the folder exists.
            return resource(Path.ROOT.append((String)args[0]));
        } else if (name.equals("getProject")) { //$NON-NLS-1$
            // The no-argument getProject takes the first segment, so ModelWorkspace's isOpen check
            // comes down to whether that folder exists.
            return path.segmentCount() == 0 ? null : resource(path.uptoSegment(1));
        } else if (name.equals("getParent")) { //$NON-NLS-1$
            return path.segmentCount() == 0 ? null : resource(path.removeLastSegments(1));
        } else if (name.equals("getFolder") || name.equals("getFile")) { //$NON-NLS-1$ //$NON-NLS-2$
            return resource(path.append(args[0] instanceof IPath ? (IPath)args[0] : new Path((String)args[0])));
        } else if (name.equals("members") || name.equals("getProjects")) { //$NON-NLS-1$ //$NON-NLS-2$
            List members = new ArrayList();
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                // Root members and getProjects take only directories; members of a project or
                // folder take every child. listFiles yields null for a missing or non-directory
                // path, which gives an empty array.
                if (name.equals("members") && path.segmentCount() > 0 || children[i].isDirectory()) { //$NON-NLS-1$
                    members.add(resource(path.append(children[i].getName())));
                }
            }
            // Built with the method's own component type, IResource or IProject, so callers get
            // the array type they declared.
            return members.toArray((Object[])java.lang.reflect.Array.newInstance(method.getReturnType().getComponentType(), 0));
        } else if (name.equals("getLocation") || name.equals("getRawLocation")) { //$NON-NLS-1$ //$NON-NLS-2$
            return Path.fromOSString(file.getAbsolutePath());
        } else if (name.equals("getLocationURI") || name.equals("getRawLocationURI")) { //$NON-NLS-1$ //$NON-NLS-2$
            return file.toURI();
        } else if (name.equals("getFullPath")) { //$NON-NLS-1$
            return path;
        } else if (name.equals("getName")) { //$NON-NLS-1$
            return path.segmentCount() == 0 ? "" : path.lastSegment(); //$NON-NLS-1$
        } else if (name.equals("getType")) { //$NON-NLS-1$
            return Integer.valueOf(type());
        } else if (name.equals("exists") || name.equals("isAccessible") || name.equals("isOpen")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // All three follow the file's existence, so a project is open exactly while its folder
            // exists.
            return Boolean.valueOf(file.exists());
        } else if (name.equals("isReadOnly")) { //$NON-NLS-1$
            return Boolean.valueOf(file.exists() && !file.canWrite());
        } else if (name.equals("refreshLocal") || name.equals("getAdapter")) { //$NON-NLS-1$ //$NON-NLS-2$
            // A plain folder keeps no state to refresh, and adapts to nothing.
            return null;
        }
        throw new UnsupportedOperationException(name);
    }
}

package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.metamodels.relational.impl.RelationalPackageImpl;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.tools.toolshell.CommandImpl;

import java.util.Iterator;
import java.util.List;

/**
 * Base of the commands on the VDB open in the shell and its sources.
 */
public abstract class VDBCommandImpl extends CommandImpl {

    public static final String CATEGORY_VDB = "VDB"; //$NON-NLS-1$

    /**
     * @return the command's message of the key: <code>&lt;class name&gt;.&lt;key&gt;</code> in the
     * bundle of DQPToolsPlugin
     */
    protected String getString(String key, Object... args) {
        return DQPToolsPlugin.UTIL.getString(getClass().getSimpleName() + '.' + key, args);
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getCommandName()
     */
    public String getCommandName() {
        return getString("commandName"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getArgHelp()
     */
    public String getArgHelp() {
        return getString("argHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getShortHelp()
     */
    public String getShortHelp() {
        return getString("shortHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getLongHelp(java.util.List)
     */
    public String getLongHelp(List sources) {
        return getString("longHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getHelpCategory()
     */
    public String getHelpCategory() {
        return CATEGORY_VDB;
    }

    protected VDBContext getVDBContext() {
        return (VDBContext)toolShell.getContext(VDBContext.class.getName());
    }

    /**
     * @return true if a VDB is open; else prints that none is
     */
    protected boolean verifyOpen() {
        if (getVDBContext().getVDBFile() == null) {
            printlnError(DQPToolsPlugin.UTIL.getString("VDBCommandImpl.no_vdb")); //$NON-NLS-1$
            return false;
        }
        return true;
    }

    /**
     * @return the next argument, the source name; null (after printing the usage) if there is none
     */
    protected String getSourceName(Iterator args) {
        return nextArgument(args);
    }

    /**
     * @return the next argument; null (after printing the usage) if there is none
     */
    protected String nextArgument(Iterator args) {
        if (!args.hasNext()) {
            printlnError(DQPToolsPlugin.UTIL.getString("VDBCommandImpl.missing_argument", //$NON-NLS-1$
                                                       getCommandName() + ' ' + getArgHelp()));
            return null;
        }
        return (String)args.next();
    }

    /**
     * @return true if the model is a model of the relational metamodel
     */
    protected boolean isRelational(EmfResource resource) {
        return resource.getAnnotation(RelationalPackageImpl.eNS_URI, false) != null;
    }

    /**
     * @return the source's model, or null after printing that the open VDB has no such source
     */
    protected EmfResource findSource(String source) {
        EmfResource resource = (EmfResource)getVDBContext().findResource(source);
        if (resource == null) {
            printlnError(DQPToolsPlugin.UTIL.getString("GetCommand.invalid_source", source)); //$NON-NLS-1$
        }
        return resource;
    }

    /**
     * Reads the command's name and the source name from the arguments.
     * @return the model of the named source of the open VDB, or null after printing that no VDB is
     * open, that the source name is missing or that the VDB has no such source
     */
    protected EmfResource findSource(Iterator args) {
        if (!verifyOpen()) {
            return null;
        }
        args.next();
        String srcName = getSourceName(args);
        return srcName == null ? null : findSource(srcName);
    }
}

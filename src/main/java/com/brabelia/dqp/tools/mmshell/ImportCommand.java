/*
 * Shell command that runs ImportJdbcSourceCommand against a named relational source resource of
 * the open VDB, then saves that resource and lists its tables. executeCommand checks that a VDB is
 * open, reads the source name, refuses "System" and unknown names, and builds import properties
 * from the remaining arguments. It fills in the include and exclude paths from the source's
 * SourceType when the user gave none. Only a successful import reaches the static
 * saveAndListSource, which other commands can call with their own completion message. getLongHelp
 * builds its option list from ImportJdbcSourceCommand.getOptions.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.dqp.tools.mmshell.config.SourceType;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.tools.toolshell.ToolShell;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ImportCommand extends EmbeddedAdminCommandImpl {
    /**
     * Resolved once at class load from the message bundle and used as keys in the import
     * properties below.
     */
    static final String PATH = DQPToolsPlugin.UTIL.getString("ImportJdbcSourceCommand.path"); //$NON-NLS-1$
    static final String EXCLUDE_PATH = DQPToolsPlugin.UTIL.getString("ImportJdbcSourceCommand.excludepath"); //$NON-NLS-1$

    /**
     * Created on the first call to get and reused afterwards.
     */
    private static ImportCommand shared = null;
    
    public static ImportCommand get() {
        if ( shared == null ) {
            shared = new ImportCommand();
        }
        return shared;
    }
    
    /**
     * Only when the save succeeds does it activate the context, print the completion message and
     * list the source's tables. The completion message is a bundle key formatted with the source
     * name. Next-step help is printed after the listing. A failed save prints nothing here. The
     * shell must be an MMShell, or the cast throws ClassCastException.
     */
    public static void saveAndListSource(String source, EmfResource resource, ToolShell shell,
                                      String completedMessage) 
                                      throws Exception {
        VDBContext context= ((MMShell)shell).getVDBContext();
        if (context.saveResource(resource)) {
            context.activate();            
            shell.printlnVerbose(DQPToolsPlugin.UTIL.getString(completedMessage, source));
            ListCommand.get().listAllTables(source);
            shell.printHelp(DQPToolsPlugin.UTIL.getString("ImportCommand.nextSteps",source)); //$NON-NLS-1$
        }        
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(java.util.Iterator)
     */
    public boolean executeCommand(Iterator args) throws Exception {

        if (!verifyOpen()) {
            return true;
        }

        // First pop off "import"
        args.next();
        
        // Have to have at least a source name afterwards
        String srcName = getSourceName(args);
        if (srcName == null) {
            return true;
        }
        
        // The check ignores case, so "system" and "SYSTEM" are refused as well.
        if (srcName.equalsIgnoreCase("System")) { //$NON-NLS-1$
            printlnError(DQPToolsPlugin.UTIL.getString("ImportCommand.systemNotImportable")); //$NON-NLS-1$
            return true;
        }
        
        VDBContext context= getVDBContext();
        EmfResource resrc = (EmfResource)context.findResource(srcName);
        if (resrc == null) {
            printlnError(DQPToolsPlugin.UTIL.getString("invalidSource", srcName)); //$NON-NLS-1$
            return true;
        }

        // Stays false unless the import runs and reports success, so a non-relational resource is
        // never saved.
        boolean success = false;
        if (isRelational(resrc)) {
         	// Values parsed from the arguments win over the source type's paths. A configured path
         	// is added only when its key is absent and the path is non-empty. For example, with no
         	// path argument and an include path of "X", PATH maps to "X"; if the argument gave
         	// "Y", it stays "Y".
         	Properties props = getPropertiesFromArguments(args);
			SourceType type = getVDBContext().getSourceType(srcName);
			String includePath = type.getIncludePath();
			String excludePath = type.getExcludePath();
		
			// add system config specific properties 
			if (!props.containsKey(PATH) && (includePath != null && includePath.length() > 0)) {
				props.put(PATH, includePath);
			}

			if (!props.containsKey(EXCLUDE_PATH) && (excludePath != null &&  excludePath.length() > 0)) {
				props.put(EXCLUDE_PATH, excludePath);
			}
			
            // The shell is cast to MMShell for the import; execute returns whether the import
            // succeeded.
            ImportJdbcSourceCommand cmd = new ImportJdbcSourceCommand(props, (MMShell)toolShell);
            success = cmd.execute(srcName, resrc, context);
        } else {
            printlnError("Not yet implemented"); //$NON-NLS-1$
        }
        if (success) {
            // The bundle key "ImportCommand.imported" selects the completion message shown after
            // the save.
            saveAndListSource(srcName, resrc, toolShell, "ImportCommand.imported"); //$NON-NLS-1$
        }
        return true;
    }

    
    /**
     * @see com.brabelia.tools.toolshell.Command#getArgHelp()
     */
    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("ImportCommand.argHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getCommandName()
     */
    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("ImportCommand.commandName"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getLongHelp()
     */
    public String getLongHelp(List sources) {
        StringBuffer sb = new StringBuffer();
        // One formatted line per option is appended in the map's iteration order, and the joined
        // text fills the long-help template.
        Map options = ImportJdbcSourceCommand.getOptions();
        Iterator iter = options.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            sb.append(DQPToolsPlugin.UTIL.getString("ImportCommand.longHelp.option", //$NON-NLS-1$
                                              entry.getKey(), entry.getValue()));
        }
        
        return formatDefinition(DQPToolsPlugin.UTIL.getString("ImportCommand.longHelp", sb.toString())); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getShortHelp()
     */
    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("ImportCommand.shortHelp"); //$NON-NLS-1$
    }

}

package com.brabelia.dqp.tools.mmshell;

import com.brabelia.common.util.crypto.CryptoException;
import com.brabelia.common.util.crypto.CryptoFactory;
import com.brabelia.common.util.crypto.CryptoUtil;
import com.brabelia.common.util.crypto.PasswordCryptoFactory;
import com.brabelia.common.util.crypto.keymanage.KeystoreCreator;
import com.brabelia.core.classloader.URLClassLoaderRegistry;
import com.brabelia.core.id.IDGenerator;
import com.brabelia.core.util.ClassUtil;
import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.modeler.internal.core.ModelEditorImpl;
import com.brabelia.modeler.internal.core.container.ContainerImpl;
import com.brabelia.tools.toolshell.CommandImpl;
import com.brabelia.tools.toolshell.CommentCommand;
import com.brabelia.tools.toolshell.ExitCommand;
import com.brabelia.tools.toolshell.HelpCommand;
import com.brabelia.tools.toolshell.ScriptFileCommand;
import com.brabelia.tools.toolshell.ToolShell;
import com.brabelia.tools.toolshell.database.DatabaseConnectionContext;
import com.brabelia.tools.toolshell.log.Logger;
import com.brabelia.tools.toolshell.log.ShellLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import com.brabelia.modeler.internal.core.resource.EmfResource;
import org.eclipse.xsd.impl.XSDSchemaImpl;

/**
 * <p>
 * The MMShell is the main entry point for the BrabeLia Tool Shell.  The
 * MMShell supports both interactive and batch mode operations.  Running the
 * MMShell in interactive mode provides the same functionality as the scripting
 * mode except the user has immediate results.
 * </p>
 */
public class MMShell extends ToolShell {
    /** Properties file for initializing properties */
    public static final String MM_PROPERTIES = "mm.properties"; //$NON-NLS-1$
    /** System property that indicates the MMShell directory */
    public static final String MMSHELL_DIR = "mmshell.dir"; //$NON-NLS-1$
    /** Name of the library folder */
    private static final String LIB_FOLDER = "lib"; //$NON-NLS-1$
    /** System property that identifies the location of plugin jars */
    public static final String LIB_PROP = "mmshell.lib"; //$NON-NLS-1$
    /** Name of MMShell log file */
    private static final String LOG_FILE_NAME = "mmshell.log"; //$NON-NLS-1$
    /** Name of command log file */
    private static final String COMMAND_FILE_NAME = "mmcommand.log"; //$NON-NLS-1$
    /** Name of file holding known VDB paths */
    private static final String KNOWN_VDBS_FILE = "knownVdbs.txt"; //$NON-NLS-1$
    /**
     * System property that identifies location
     * of plugin files
     */
    public static final String PLUGINS_PROP = "mmshell.plugins"; //$NON-NLS-1$
    /** Default command prompt when no VDB is active */
    private static final String DEFAULT_PROMPT = "NO-VDB"; //$NON-NLS-1$

    static {
        // Tells other components that a shutdown hook is already installed.
        System.setProperty( "shutdownHookInstalled", String.valueOf(Boolean.TRUE) ); //$NON-NLS-1$
    }

    /**
     * Entry point for the BrabeLia Tool Shell.
     * @param args Arguments passed into the MMShell
     */
    public static void main(String[] args) {
        // These defaults stand only if parsing succeeds, because a parse failure ends in
        // waitForExit, which exits the JVM.
        String scriptFileName = null;
        String[] command = null;
        String vdbName = null;
        int verbosity = 0;
        boolean interactive = false;
        try {
            // First parse the options from the command line.
            ArgReader reader = new ArgReader(args);

            if (reader.requestedHelp()) {
                printUsage();
                System.exit(0);
            }

            scriptFileName = reader.getScriptFile();
            command = reader.getCommand();
            vdbName = reader.getVdb();
            verbosity = reader.getLogLevel();
            // Mode 0 means interactive; any other mode value runs the shell in batch mode.
            interactive = (reader.getMode() == ArgReader.MODE_INTERACTIVE);

        } catch(Exception e) {
            printUsage();
            waitForExit();
        }

        // Create an instance of the MMShell.
        MMShell shell = null;

        try {
            // Null streams make the constructor open its own log and command files under the
            // mmshell.dir folder.
            shell = new MMShell(vdbName, null, null, interactive, verbosity);
        } catch(Exception e) {
            System.err.println( e.getMessage() );
            waitForExit();
        }

        // A script file takes precedence over a single command; with neither, commands are read
        // from standard input.
        try {
            // Process either the command or the file.
            if(scriptFileName != null) {
                shell.runCommandFile(scriptFileName);

            } else if(command != null) {
                // The command is already tokenized by ArgReader, so this calls the String[]
                // overload.
                shell.runSingleCommand(command);

            } else {
                shell.acceptCommands(new InputStreamReader(System.in), false);
            }

        } catch(Exception err) {
            shell.printlnException(err);

        } finally {
            // The shell is closed whether the command succeeded or threw, so the VDB context is
            // always released.
            try {
                shell.close();
            } catch(Exception err) {
                shell.printlnException(err);
            }
        }
    }

    /**
     * This method initializes the crypto infrastructure with the right
     * values, and checks for the existence of the keystore
     */
    private static void initializeCrypto(String dqpProperties) throws CryptoException {
        // If the file doesn't exist, bail out.  Don't create it--something is
        // awry.
        File propFile = new File(dqpProperties);
        // A missing properties file is an error and is never created here, because the keystore
        // password entry must be written into an existing file.
        if ( ! propFile.exists() ) {
            Object[] params = { dqpProperties };
            String msg = DQPToolsPlugin.UTIL.getString( "MMShell.error_opening_props_file", params ); //$NON-NLS-1$
            throw new RuntimeException(msg);
        }

        // Get the path to the keystore: the keystore lives in the lib folder
        // next to the properties file
        String keyStorePath = new StringBuffer()
                                    .append( propFile.getParent() )
                                    .append( File.separator )
                                    .append( LIB_FOLDER )
                                    .append( File.separator )
                                    .append( "metamatrixpki.keystore" ) //$NON-NLS-1$
                                    .toString();

        File keystoreFile = new File( keyStorePath );
        // The keystore and its password entry are generated only on the first run. Later runs
        // leave the properties file untouched and rely on the entry already being present.
        if ( ! keystoreFile.exists() ) {
            // Create a keystore, simply initialized with a value
            Random gen = new SecureRandom();
            // The password is the decimal form of a random signed long, so it may start with a
            // minus sign and is at most 20 characters long.
            String dqpKey = new Long( gen.nextLong() ).toString();
            CryptoUtil.initJCEProvider();
            KeystoreCreator.createKeyStore( keystoreFile.getAbsolutePath(), dqpKey.toCharArray(), "encrypt", 45 );  //$NON-NLS-1$

            // Add a value to the DQP properties for the keystore password
            char[] pwd = CryptoFactory.encrypt( dqpKey.toCharArray() );
            // This comment line is written just above the password entry. The same text is matched
            // when reading, so old copies of it are dropped.
            String pwdComment = DQPToolsPlugin.UTIL.getString( "MMShell.keystore_password_property_constant" ); //$NON-NLS-1$
            StringBuffer pwdBuf = new StringBuffer();
            String lineSeparator = System.getProperty( "line.separator" ); //$NON-NLS-1$
            // The stored value is the output of CryptoFactory.encrypt, not the raw keystore
            // password.
            pwdBuf.append( "brabelia.security.password.PasswordKeyStore" ); //$NON-NLS-1$
            pwdBuf.append( '=' );
            pwdBuf.append( pwd );


            // Read the existing properties, dropping any old password entry
            StringBuffer lineBuf = new StringBuffer();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader( new FileReader(propFile) );
                String aLine = null;
                int blankLines = 0;
                // Any line that equals the password comment or starts with the property key is
                // dropped, so rerunning never duplicates the entry. Other keys that share that
                // prefix are dropped as well.
                while( ( aLine = reader.readLine() ) != null ) {
                    // Collapse runs of blank lines into one
                    if ( ! aLine.equals(pwdComment) &&
                         ! aLine.startsWith("brabelia.security.password.PasswordKeyStore") ) { //$NON-NLS-1$
                        // blankLines counts consecutive blank lines, so only the first line of a blank
                        // run is kept. For example, three blank lines in a row become one.
                        if ( aLine.trim().length() != 0 ) {
                            blankLines = 0;
                        } else {
                            ++blankLines;
                        }

                        // Ignore subsequent whitespace
                        if ( blankLines <= 1 ) {
                            lineBuf.append( aLine );
                            lineBuf.append( lineSeparator );
                        }
                    }
                }

            } catch ( FileNotFoundException err ) {
                Object[] params = { dqpProperties, err.getMessage() };
                String msg = DQPToolsPlugin.UTIL.getString( "MMShell.error_opening_props_file", params ); //$NON-NLS-1$
                throw new RuntimeException(msg);
            } catch ( IOException err ) {
                Object[] params = { dqpProperties, err.getMessage() };
                String msg = DQPToolsPlugin.UTIL.getString( "MMShell.error_reading_props_file", params ); //$NON-NLS-1$
                throw new RuntimeException(msg);
            } finally {
                if ( reader != null ) {
                    try {
                        reader.close();
                    } catch ( IOException err ) {
                        // ignore--did our best
                    }
                }
            }

            // Write the line buffer to the file
            lineBuf.append( pwdComment );
            // The new entry is appended at the end of the file and followed by one blank line.
            lineBuf.append( lineSeparator );
            lineBuf.append( pwdBuf.toString() );
            lineBuf.append( lineSeparator );
            lineBuf.append( lineSeparator );


            OutputStream stream = null;
            try {
                // The file is truncated and rewritten in place with the filtered lines plus the
                // new entry.
                stream = new FileOutputStream( propFile );
                // getBytes uses the platform default charset.
                stream.write( lineBuf.toString().getBytes() );

            } catch ( FileNotFoundException err ) {
                Object[] params = { dqpProperties, err.getMessage() };
                String msg = DQPToolsPlugin.UTIL.getString( "MMShell.error_opening_props_file", params ); //$NON-NLS-1$
                throw new RuntimeException(msg);
            } catch ( IOException err ) {
                Object[] params = { dqpProperties, err.getMessage() };
                String msg = DQPToolsPlugin.UTIL.getString( "MMShell.error_writing_props_file", params ); //$NON-NLS-1$
                throw new RuntimeException(msg);
            } finally {
                if ( stream != null ) {
                    try {
                        stream.close();
                    } catch ( IOException err ) {
                        // ignore--did our best
                    }
                }
            }
        }

        // Now initialize the PasswordCryptoFactory
        Properties props = loadProperties(dqpProperties);
        // The entry is read back from disk whether it was just written or already present. If it
        // is absent, getProperty returns null and this line throws NullPointerException.
        PasswordCryptoFactory.init( props.getProperty("brabelia.security.password.PasswordKeyStore").toCharArray() ); //$NON-NLS-1$
    }

    /**
     * Load the properties from the named properties file.
     * @return Properties object
     */
    private static Properties loadProperties(String dqpProperties) {
        Properties props = new Properties();
        InputStream stream = null;
        try {
            stream = new FileInputStream( dqpProperties );
            // Properties.load reads the stream as ISO-8859-1.
            props.load(stream);

        } catch ( IOException err ) {
            // Every IOException, including a missing file, is reported with the "opening" message.
            Object[] params = { dqpProperties, err.getMessage() };
            String msg = DQPToolsPlugin.UTIL.getString( "MMShell.error_opening_props_file", params ); //$NON-NLS-1$
            throw new RuntimeException(msg);
        } finally {
            if ( stream != null ) {
                try {
                    stream.close();
                } catch (IOException err) {
                    // ignore -- did our best
                }
            }
        }
        return props;
    }

    /**
     * Prints the help statement for the MMShell to the console.
     */
    private static void printUsage() {
        System.out.println( DQPToolsPlugin.UTIL.getString("MMShell.usage") ); //$NON-NLS-1$
    }

    /**
     * Waits for the user to exit.
     * 
     * This method never returns.
     */
    private static void waitForExit() {
        // Read from standard input so the user can read any exception
        // displayed in the window.
        System.out.println( DQPToolsPlugin.UTIL.getString( "MMShell.wait_for_exit" ) ); //$NON-NLS-1$
        try {
            // Blocks until one byte or end of input arrives. Read errors are ignored, so the exit
            // below always happens.
            System.in.read();
        } catch(Exception e) {
        }
		
        // System.exit() never returns.
        System.exit(1);
    }



    // ===========================================================================================================================
    // Constructors

    /**
     * Initializes the logging, the crypto library, the VDB context, the DQP admin
     * context and the database connection context, registers the commands and
     * opens the given VDB, if any.
     * @param vdbName the name of the VDB to open; null indicates no initial VDB
     * @param logOutput Stream to the MMShell log.  Can be null.
     * @param commandRecord Stream to the command log.  Can be null.
     * @param interactive Indicates if the MMShell is in interactive mode.
     * @param shellVerbosity Verbosity level for output.
     * @throws Exception If any error occurs while creating this object.
     */
    public MMShell( String vdbName,
                    PrintStream logOutput,
                    PrintStream commandRecord,
                    boolean interactive,
                    int shellVerbosity ) throws Exception {

        // Run without a configuration
        System.setProperty( "brabelia.config.none", "true" ); //$NON-NLS-1$ //$NON-NLS-2$

        // Verify that the mmshell.dir property has been set
        String mmshellDir = System.getProperty( MMSHELL_DIR );
        // mmshell.dir must be checked first, because the log files below are created inside it.
        if ( mmshellDir == null ) {
            throw new RuntimeException( DQPToolsPlugin.UTIL.getString( "MMShell.error_missing_mmshell_dir" ) ); //$NON-NLS-1$
        }

        // Setup logging
        PrintStream commandStream = commandRecord;
        if (commandStream == null) {
            // The command log is overwritten on each start, not appended to.
            commandStream = new PrintStream( new FileOutputStream( mmshellDir + File.separator + COMMAND_FILE_NAME ) );
        }

        PrintStream logStream = logOutput;
        if (logStream == null) {
            logStream = new PrintStream( new FileOutputStream( mmshellDir + File.separator + LOG_FILE_NAME ) );
        }

        // Each destination receives its own stream: the log file, the command file, standard
        // output and standard error.
        ShellLogger shellLogger = new Logger();
        shellLogger.addDestination( ShellLogger.DEST.LOG,
                                        logStream );
        shellLogger.addDestination( ShellLogger.DEST.COMMAND,
                                        commandStream );
        shellLogger.addDestination( ShellLogger.DEST.STDOUT,
                                        System.out );
        shellLogger.addDestination( ShellLogger.DEST.STDERR,
                                        System.err );
        setLogger(shellLogger);
        // The server's log (java.util.logging) goes to the shell's log, not to the console
        SERVER_LOG.setUseParentHandlers(false);
        SERVER_LOG.addHandler(serverLogHandler);

        setInteractive(interactive);

        setVerbosity(shellVerbosity);

        // Set the shell directory which allows the metadata context to find
        // the MMShell installation area
        setShellDirectory( new File(mmshellDir) );

        File workspacePath = null;

        // Verify that the mm-properties file has been set
        String dqpProperties  = System.getProperty(MM_PROPERTIES);
        // mm.properties must be set before initializeCrypto, which reads and may rewrite that
        // file.
        if ( dqpProperties == null ) {
            throw new RuntimeException(DQPToolsPlugin.UTIL.getString("MMShell.error_missing_props_file")); //$NON-NLS-1$
        }

        // Initialize the crypto library classes with the name of the crypto
        // keystore
        initializeCrypto(dqpProperties);

        // Initialize the vdb context
        context = getVDBContext();
        context.setToolShell(this);
        if (workspacePath != null) {
            context.setWorkspaceDirectory(workspacePath);
        }

        // Initialize the DQP admin context
        EmbeddedAdminContext dqpContext = getDQPAdminContext();
        dqpContext.setToolShell(this);
        // The properties path must be set before setQueryUrl, because the URL is built from
        // getDQPProperties.
        dqpContext.setDQPProperties(dqpProperties);
        // With the properties at /opt/mm/mm.properties, the URL becomes
        // "jdbc:brabelia:Admin@mmrofile:/opt/mm/mm.properties;dqp.classpath=".
        setQueryUrl(dqpContext, "Admin");  //$NON-NLS-1$
        dqpContext.setUseLazyConnections(true);
        dqpContext.setDriver("com.brabelia.jdbc.EmbeddedDriver"); //$NON-NLS-1$

        // The model resources need an ID generator that's used by the model
        // objects for generating UUIDs as the internal identifier.
        EmfResource.setObjectIDFactory(IDGenerator.getInstance().getFactory("mmuuid")); //$NON-NLS-1$

        // Folder holding the plugin files
        String pluginsFolder = System.getProperty(PLUGINS_PROP);
        // Without mmshell.plugins, the VDB context's config directory is used, so the context must
        // already be initialized.
        if ( pluginsFolder == null ) {
            pluginsFolder = context.getConfigDirectory().getAbsolutePath();
        }

        // Build the necessary instances needed for the plugins
        ConfigurationBuilder.build(pluginsFolder, shellVerbosity == 3);
 
        // Initialize the xsd library, avoid errors
        XSDSchemaImpl.getMagicSchemaForSchema("http://www.w3.org/2001/XMLSchema");//$NON-NLS-1$
        // These schema instances are created here, before any model work, to initialize the XSD
        // library.
        XSDSchemaImpl.getSchemaForSchema("http://www.w3.org/2001/XMLSchema");//$NON-NLS-1$
        XSDSchemaImpl.getSchemaInstance("http://www.w3.org/2001/XMLSchema-instance");//$NON-NLS-1$

        // Indicates the location of plugin jars
        String libFolder = System.getProperty(LIB_PROP);
        // Without mmshell.lib, the default is the lib folder under the shell directory, for
        // example <mmshell.dir>/lib.
        if ( libFolder == null ) {
            libFolder = new File( getShellDirectory(), LIB_FOLDER ).getAbsolutePath();
        }
        URLClassLoaderRegistry.setBaseFolder(libFolder);

        // Need to tell the ModelEditorImpl to use the same container
        // configured in the metadata context
        ModelEditorImpl.setContainer( (ContainerImpl)context.getContainer() );

        // Initialize the connection context
        DatabaseConnectionContext dcContext = getDatabaseConnectionContext();
        dcContext.setToolShell(this);
        dcContext.setUseLazyConnections(true);
        dcContext.setDriver("com.brabelia.jdbc.EmbeddedDriver"); //$NON-NLS-1$
        // The properties path is set here as well, because setQueryURL later builds this context's
        // URL from it.
        dcContext.setDQPProperties(dqpProperties);

        // Register all of the commands
        initializeCommands();

        // Open the VDB if specified
        if ( vdbName == null ) {
            // With no VDB given, the shell starts without one and lists the VDBs it remembers.
            printHelp( DQPToolsPlugin.UTIL.getString("MMShell.noVdb") );  //$NON-NLS-1$
            String knownVdbs = getKnownVdbsText();
            // Blank lines are printed only when at least one known VDB still exists on disk.
            if ( knownVdbs.length() > 0 ) {
                printlnVerbose("");  //$NON-NLS-1$
                printlnVerbose(knownVdbs);
            }

            // Initialize the admin connection in the background so that a
            // later open doesn't have to wait for it.
            AsynchExecutor.execute( new Runnable() {
                public void run() {
                    try {
                        // Failures are ignored here. Any connection problem surfaces when the
                        // admin is next requested.
                        dqpContext.getAdmin();
                    } catch ( Exception e ) {
                    }
                }
            } );

        } else {
            // Open the VDB
            OpenCommand open = OpenCommand.get();
            // The first element must be the command name, because executeCommand expects the
            // iterator to start at the command word.
            ArrayList cmd = new ArrayList();
            cmd.add( open.getCommandName() );
            cmd.add(vdbName);
            open.executeCommand( cmd.iterator() );
        }
    }

    /**
     * Adds an open VDB to the list of known VDBs.
     * @param vdb the VDB directory; cannot be null
     * @throws IOException if an IO error occurs
     */
    public void addKnownVdb( File vdb ) throws IOException {
        // Loads the list from disk on first use.
        createKnownVdbsList();

        // Canonical paths make different spellings of the same directory count as one entry.
        String path = vdb.getCanonicalPath();

        // A duplicate is neither added nor saved again.
        if ( knownVdbs.contains(path) ) {
            return;
        }

        knownVdbs.add(path);
        saveKnownVdbs();
    }

    /**
     * Exits the ToolShell.
     * @see com.brabelia.tools.toolshell.ToolShell#close()
     */
    public void close() throws Exception {
        // The VDB context is closed before the base shell is closed.
        context.close();

        super.close();
        SERVER_LOG.removeHandler(serverLogHandler);
    }

    /**
     * Creates the list of known VDBs from the file containing the VDB paths in
     * the ToolShell config directory. The VDB path is only added if the VDB
     * directory exists.
     */
    private void createKnownVdbsList() {
        // The file is read only once per shell; later changes go through addKnownVdb and
        // removeKnownVdb.
        if (knownVdbs == null) {
            knownVdbs = new ArrayList();

            File file = new File(getVDBContext().getConfigDirectory(), KNOWN_VDBS_FILE);
            if (file.exists()) {
                BufferedReader rdr = null;
                try {
                    rdr = new BufferedReader(new FileReader(file));

                    for (String line = rdr.readLine(); line != null; line = rdr.readLine()) {
                        String name = line.trim();
                        // Paths that no longer exist are skipped, so they drop out of the file at
                        // the next save.
                        if (new File(name).exists()) {
                            knownVdbs.add(name);
                        }
                    }

                } catch (IOException err) {
                    // On a read error, the paths read so far are kept and the rest are lost.
                    printlnException(err);
                } finally {
                    if (rdr != null) {
                        try {
                            rdr.close();
                        } catch (IOException err) {
                            printlnException(err);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the commands for the ToolShell.
     */
    protected void initializeCommandList() {
        // Replaces any existing map, so only the commands registered below are available.
        commands = new HashMap();

        putCommand(new CommentCommand());
        putCommand(new HelpCommand());
        putCommand(new ScriptFileCommand());

        ExitCommand exitCommand = new ExitCommand();
        putCommand(exitCommand);
        // "quit" and "bye" are extra keys that point to the same exit command instance.
        commands.put(ExitCommand.QUIT_COMMAND_STRING, exitCommand);
        commands.put(ExitCommand.BYE_COMMAND_STRING, exitCommand);

        putCommand(new ExtendedSelectCommand() );
        putCommand(new ExtendedInsertCommand() );
        putCommand(new ExtendedUpdateCommand() );
        putCommand(new ExtendedDeleteCommand() );
        putCommand(new ExtendedXQueryCommand() );

        putCommand(OpenCommand.get());
        putCommand(AddCommand.get());
        putCommand(new BrowseCommand());
        putCommand(ImportCommand.get());
        putCommand(RefreshCommand.get());
        putCommand(StatsCommand.get());
        putCommand(ListCommand.get());
        putCommand(new RemoveCommand());
        putCommand(new GetCommand());
        putCommand(new SetCommand());
        putCommand(new RenameCommand());
        putCommand( new PackageCommand() );
        putCommand(new com.brabelia.tools.toolshell.EchoCommand());
        putCommand(new com.brabelia.tools.toolshell.database.ConnectCommand());
        putCommand(new com.brabelia.tools.toolshell.database.DisconnectCommand());
        putCommand(new com.brabelia.tools.toolshell.database.CommitCommand());
        putCommand(new com.brabelia.tools.toolshell.database.AutocommitCommand());
        putCommand(new GetMMPropertiesCommand());
        putCommand(new SetMMPropertiesCommand());
    }

    /**
     * Accesses the EmbeddedAdminContext.
     * @return EmbeddedAdminContext; cannot be <code>null</code>.
     * @see com.brabelia.tools.toolshell.ToolShell#getContext(java.lang.String)
     */
    public EmbeddedAdminContext getDQPAdminContext() {
        return (EmbeddedAdminContext) getContext(EmbeddedAdminContext.class.getName());
    }

    /**
     * Returns a formatted, non-<code>null</code> list of known VDBs.
     * @return known VDB paths with an indicator as to which VDB paths are open
     *         (e.g., "/usr/vdbs/VDB1", "/usr/vdbs/VDB2 - Open"); never
     *         <code>null</code>
     */
    public String getKnownVdbsText() {
        createKnownVdbsList();

        StringBuffer text = new StringBuffer();

        // With no known VDBs, nothing is added before formatting.
        if (!knownVdbs.isEmpty()) {
            text.append(DQPToolsPlugin.UTIL.getString("VDBContext.known_vdbs")); //$NON-NLS-1$

            for (Iterator iter = knownVdbs.iterator(); iter.hasNext();) {
                text.append("  "); //$NON-NLS-1$

                String name = (String) iter.next();
                text.append(name);

                // check if the path is to the VDB open or not
                if ((context.getVDBFile() != null) && context.getVDBFile().equals(new File(name))) {
                    text.append(" - "); //$NON-NLS-1$
                    text.append(DQPToolsPlugin.UTIL.getString("VDBContext.vdb_open")); //$NON-NLS-1$
                }

                // A newline goes between entries only, so the text has no trailing newline.
                if (iter.hasNext()) {
                    text.append('\n');
                }
            }
        }

        return CommandImpl.format(text.toString());
    }

    /**
     * Returns the prompt for the shell, which is the name of the VDB that is
     * currently open.
     * @return command prompt; never <code>null</code>
     */
    protected String getPrompt() {
        VDBContext vdbContext = getVDBContext();
        String prompt = vdbContext.getVDBName();

        // An empty VDB name is treated like no VDB, so the prompt is never blank.
        if ((prompt == null) || (prompt.length() == 0)) {
            prompt = DEFAULT_PROMPT;
        }

        return prompt;
    }

    /**
     * Accesses the VDBContext.
     * @return VDBContext; cannot be <code>null</code>.
     * @see com.brabelia.tools.toolshell.ToolShell#getContext(java.lang.String)
     */
    public VDBContext getVDBContext() {
        return (VDBContext) getContext(VDBContext.class.getName());
    }

    /**
     * Removes a VDB from the list of known VDBs.
     * @param vdb the VDB directory; cannot be <code>null</code>
     * @throws IOException if an error occurs
     */
    public void removeKnownVdb( File vdb ) throws IOException {
        // The list must already be loaded by an earlier add or by getKnownVdbsText, because this
        // method does not load it.
        String path = vdb.getCanonicalPath();
        knownVdbs.remove(path);
        saveKnownVdbs();
    }

    /**
     * Processes the file as input to the ToolShell.
     * @param fileName the name of the file being processed
     * @throws IOException if an error occurs processing the script file
     */
    public void runCommandFile( String fileName ) throws IOException {
        super.runCommandFile(fileName);
    }

    /**
     * Runs only the command line command.
     * @param command the command line
     * @throws IOException if an error occurs running the command.
     */
    public void runSingleCommand( String command ) throws IOException {
        // Splits on whitespace only; quotes are not handled
        StringTokenizer iter = new StringTokenizer(command);
        // Splits on whitespace, so "open /vdbs/My VDB" gives three tokens: "open", "/vdbs/My" and
        // "VDB".
        String[] tokens = new String[iter.countTokens()];
        int ndx = 0;

        while (iter.hasMoreTokens()) {
            tokens[ndx] = iter.nextToken();
            ++ndx;
        }

        runSingleCommand(tokens);
    }

    /**
     * Runs only the command line command.
     * @param commandArray the command line
     * @throws IOException if an error occurs running the command.
     */
    public void runSingleCommand( String[] commandArray ) throws IOException {
        super.runSingleCommand(commandArray);
    }

    /**
     * Saves the list of known VDBs to the configuration directory.
     * @throws IOException if an error occurs saving the VDBs
     */
    private void saveKnownVdbs() throws IOException {
        // save to temp file then rename it to the real file
        // this way old file is not corrupted
        File configFolder = getVDBContext().getConfigDirectory();
        File file = new File(configFolder, KNOWN_VDBS_FILE);
        // The temp file is created in the same folder as the target, so the rename stays within
        // one directory.
        File tmpFile = File.createTempFile( ClassUtil.getSimpleClassName(this), null, configFolder );

        PrintWriter wtr = null;
        try {
            wtr = new PrintWriter(new FileWriter(tmpFile));

            for (Iterator iter = this.knownVdbs.iterator(); iter.hasNext();) {
                wtr.println(iter.next());
            }

            // close writer so real file is not locked
            wtr.close();
            // Setting the writer to null keeps the finally block from closing it a second time.
            wtr = null;

            // The old file is deleted first, because File.renameTo may fail when the target
            // exists.
            if (file.exists() && !file.delete()) {
                printlnError(DQPToolsPlugin.UTIL.getString("MMShell.saveError")); //$NON-NLS-1$
            }

            // If the rename fails, the temp file remains in the config folder.
            if (!tmpFile.renameTo(file)) {
                printlnError(DQPToolsPlugin.UTIL.getString("MMShell.saveError")); //$NON-NLS-1$
                printlnError(DQPToolsPlugin.UTIL.getString("MMShell.renameError", tmpFile)); //$NON-NLS-1$
            }
        } catch (IOException err) {
            // IO errors of the writing and the rename are printed, not rethrown; only a failure to
            // create the temp file, above, reaches the caller.
            printlnException(err);
        } finally {
            if ( wtr != null ) {
                wtr.close();
            }
        }
    }

    /**
     * Sets the <code>queryURL</code> property on the the
     * DatabaseContext.  The format of the URI is:
     *    jdbc:brabelia:[VDB NAME]@mmrofile:[PROPERTIES LOCATION];dqp.classpath=
     *
     * @param vdb The name of the vdb
     */
    public void setQueryURL(String vdb) {
        // Uses the database connection context, whose properties path was set in the constructor.
        setQueryUrl(getDatabaseConnectionContext(), vdb);
        getDatabaseConnectionContext().setDriver("com.brabelia.jdbc.EmbeddedDriver"); //$NON-NLS-1$
    }

    private void setQueryUrl(DatabaseConnectionContext context, String vdb) {
        context.setURL( new StringBuffer()
                            .append("jdbc:brabelia:") //$NON-NLS-1$
                            .append(vdb)
                            .append("@mmrofile:") //$NON-NLS-1$
                            .append( context.getDQPProperties() )
                            .append(";dqp.classpath=") //$NON-NLS-1$
                            .toString() );
    }


    // ===========================================================================================================================
    // Instance Variables

    /** The VDBContext instance used for all context information for the VDB currently open in the shell. */
    private VDBContext context;

    /** The list of VDB paths, as {@link String}, that are associated with the shell. */
    private ArrayList knownVdbs;

    /** The log of the server and the engine, held here so that its handler stays. */
    private static final java.util.logging.Logger SERVER_LOG = java.util.logging.Logger.getLogger("com.brabelia"); //$NON-NLS-1$

    /** Writes the server's records to the shell's log, and from verbosity 2 on to the console's error stream. */
    private final Handler serverLogHandler = new Handler() {
        public void publish(LogRecord record) {
            String text = new SimpleFormatter().format(record);
            getLogger().print(ShellLogger.DEST.LOG, text);
            if (getVerbosity() >= 2) {
                getLogger().print(ShellLogger.DEST.STDERR, text);
            }
        }
        public void flush() {
        }
        public void close() {
        }
    };
}

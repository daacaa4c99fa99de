package com.brabelia.tools.toolshell;

import com.brabelia.tools.ToolsPlugin;
import com.brabelia.tools.toolshell.database.DatabaseConnectionContext;
import com.brabelia.tools.toolshell.log.Logger;
import com.brabelia.tools.toolshell.log.ShellLogger;
import com.brabelia.tools.toolshell.parser.CommandIterator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * A command shell: it reads command lines from a reader (the console or a script file), finds the
 * registered {@link Command} whose name the line starts with, and runs it. A name may have several
 * words; the longest registered name that the line starts with wins. A blank line runs
 * {@link BlankCommand} and a line that matches no name runs {@link BadCommand}. An exception from a
 * command is printed and the shell goes on; a command that returns {@link Command#EXIT} ends it.
 * </p><p>
 * In interactive mode the shell prints a prompt before it reads a line, echoes the commands of a
 * script file, and prints help hints ({@link #printHelp(String)}). The verbosity is the log level:
 * 0 prints the output and the messages of errors, 1 also echoes the commands of a script file in
 * batch mode, 2 and more also print the stack traces of errors on the console (they always go to
 * the log).
 * </p><p>
 * Contexts (state shared by commands, such as the database connection) are created on first use
 * from their class name by {@link #getContext(String)}, and closed by {@link #close()}.
 * </p>
 */
public abstract class ToolShell {

    /** The registered commands, by command name. */
    protected Map commands = new HashMap();

    private Map contexts = new HashMap();
    private ShellLogger logger;
    private boolean interactive = true;
    private int verbosity = 0;
    private File shellDirectory;
    private boolean exited = false;
    private Command blankCommand = new BlankCommand();
    private Command badCommand = new BadCommand();

    public ToolShell() {
        Logger consoleLogger = new Logger();
        consoleLogger.addDestination(ShellLogger.DEST.STDOUT, System.out);
        consoleLogger.addDestination(ShellLogger.DEST.STDERR, System.err);
        this.logger = consoleLogger;
    }

    /**
     * Registers the commands of the shell with {@link #putCommand(Command)}.
     */
    protected abstract void initializeCommandList();

    /**
     * Registers the commands and hands each of them this shell.
     */
    protected void initializeCommands() {
        initializeCommandList();
        for (Iterator iter = commands.values().iterator(); iter.hasNext();) {
            ((Command) iter.next()).setToolShell(this);
        }
        blankCommand.setToolShell(this);
        badCommand.setToolShell(this);
    }

    /**
     * Registers a command under its command name.
     */
    protected void putCommand(Command command) {
        commands.put(command.getCommandName(), command);
    }

    /**
     * @return the registered commands, by command name
     */
    public Map getCommands() {
        return commands;
    }

    /**
     * Finds the command whose name the words start with: the longest such registered name
     * (names are compared without regard to case).
     * @return the command, or null when no name matches
     */
    public Command findCommand(Iterator words) {
        ArrayList lineWords = new ArrayList();
        while (words.hasNext()) {
            lineWords.add(words.next());
        }
        Command found = null;
        int foundLength = 0;
        for (Iterator iter = commands.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String[] nameWords = ((String) entry.getKey()).trim().split("\\s+"); //$NON-NLS-1$
            if (nameWords.length <= foundLength || nameWords.length > lineWords.size()) {
                continue;
            }
            boolean matches = true;
            for (int i = 0; i < nameWords.length && matches; i++) {
                matches = nameWords[i].equalsIgnoreCase((String) lineWords.get(i));
            }
            if (matches) {
                found = (Command) entry.getValue();
                foundLength = nameWords.length;
            }
        }
        return found;
    }

    /**
     * Runs one command line: the blank command for no words, the bad command for unknown words.
     * Exceptions of the command are printed.
     * @return {@link Command#CONTINUE} or {@link Command#EXIT}
     */
    protected boolean runCommand(CommandIterator words) {
        Command command;
        if (!words.hasNext()) {
            command = blankCommand;
        } else {
            command = findCommand(words.restart());
            if (command == null) {
                command = badCommand;
            }
        }
        try {
            boolean result = command.executeCommand(words);
            if (result == Command.EXIT) {
                exited = true;
            }
            return result;
        } catch (Exception e) {
            printlnException(e);
            return Command.CONTINUE;
        }
    }

    /**
     * Reads and runs the command lines of the reader until its end or until a command ends the
     * shell.
     * @param reader the source of the command lines
     * @param echoCommands true to print each command line as it is read (for a script file) in
     *        place of a prompt before reading it
     */
    public void acceptCommands(Reader reader, boolean echoCommands) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        while (!exited) {
            if (interactive && !echoCommands) {
                logger.print(ShellLogger.DEST.STDOUT, getPrompt() + "> "); //$NON-NLS-1$
            }
            String line = lines.readLine();
            if (line == null) {
                if (interactive && !echoCommands) {
                    logger.println(ShellLogger.DEST.STDOUT, ""); //$NON-NLS-1$
                }
                break;
            }
            if (echoCommands && line.trim().length() > 0 && (interactive || verbosity > 0)) {
                logger.println(ShellLogger.DEST.STDOUT, getPrompt() + "> " + line); //$NON-NLS-1$
            }
            recordCommand(line);
            runCommand(new CommandIterator(line));
        }
    }

    /**
     * Runs the command lines of a script file.
     */
    public void runCommandFile(String fileName) throws IOException {
        Reader reader = new FileReader(fileName);
        try {
            acceptCommands(reader, true);
        } finally {
            reader.close();
        }
    }

    /**
     * Runs one command whose words are already split.
     */
    public void runSingleCommand(String[] words) throws IOException {
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < words.length; i++) {
            line.append(i == 0 ? "" : " ").append(words[i]); //$NON-NLS-1$ //$NON-NLS-2$
        }
        recordCommand(line.toString());
        runCommand(new CommandIterator(words));
    }

    private void recordCommand(String line) {
        logger.println(ShellLogger.DEST.COMMAND, line);
        logger.println(ShellLogger.DEST.LOG, getPrompt() + "> " + line); //$NON-NLS-1$
    }

    /**
     * @return the prompt printed before each command line in interactive mode
     */
    protected String getPrompt() {
        return ""; //$NON-NLS-1$
    }

    /**
     * Returns the context of the class, creating it on first use with the class's no-argument
     * constructor.
     */
    public CommandContext getContext(String className) {
        CommandContext context = (CommandContext) contexts.get(className);
        if (context == null) {
            try {
                context = (CommandContext) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException(ToolsPlugin.Util.getString("ToolShell.error_creating_context", className, e), e); //$NON-NLS-1$
            }
            contexts.put(className, context);
        }
        return context;
    }

    /**
     * @return the shell's database connection context
     */
    public DatabaseConnectionContext getDatabaseConnectionContext() {
        return (DatabaseConnectionContext) getContext(DatabaseConnectionContext.class.getName());
    }

    /**
     * Closes every context and ends the shell: it reads no more commands.
     */
    public void close() throws Exception {
        exited = true;
        for (Iterator iter = contexts.values().iterator(); iter.hasNext();) {
            try {
                ((CommandContext) iter.next()).close();
            } catch (Exception e) {
                printlnException(e);
            }
        }
        contexts.clear();
        logger.flush();
    }

    // ------------------------------------------------------------------ output

    /**
     * Prints a line of output on the console and in the log.
     */
    public void printlnVerbose(String text) {
        logger.println(ShellLogger.DEST.STDOUT, text);
        logger.println(ShellLogger.DEST.LOG, text);
    }

    /**
     * Prints a help hint: on the console in interactive mode only, and in the log.
     */
    public void printHelp(String text) {
        if (interactive) {
            logger.println(ShellLogger.DEST.STDOUT, text);
        }
        logger.println(ShellLogger.DEST.LOG, text);
    }

    /**
     * Prints an error message on the console's error stream and in the log.
     */
    public void printlnError(String text) {
        logger.println(ShellLogger.DEST.STDERR, text);
        logger.println(ShellLogger.DEST.LOG, text);
    }

    /**
     * Prints the message of the error; its stack trace goes to the log, and to the console from
     * verbosity 2 on.
     */
    public void printlnException(Throwable error) {
        String message = error.getMessage();
        printlnError(ToolsPlugin.Util.getString("ToolShell.error", //$NON-NLS-1$
                     error.getClass().getName(), message == null ? "" : message)); //$NON-NLS-1$
        logger.printStackTrace(ShellLogger.DEST.LOG, error);
        if (verbosity >= 2) {
            logger.printStackTrace(ShellLogger.DEST.STDERR, error);
        }
    }

    /**
     * Prints a database error with its SQL state and vendor code, and the errors chained to it;
     * their stack traces go to the log, and to the console from verbosity 2 on.
     */
    public void printlnSQLException(SQLException error) {
        for (SQLException e = error; e != null; e = e.getNextException()) {
            printlnError(ToolsPlugin.Util.getString("ToolShell.sql_error", //$NON-NLS-1$
                         e.getMessage(), e.getSQLState(), String.valueOf(e.getErrorCode())));
            logger.printStackTrace(ShellLogger.DEST.LOG, e);
            if (verbosity >= 2) {
                logger.printStackTrace(ShellLogger.DEST.STDERR, e);
            }
        }
    }

    // ------------------------------------------------------------------ settings

    public void setLogger(ShellLogger logger) {
        this.logger = logger;
    }

    public ShellLogger getLogger() {
        return logger;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setVerbosity(int verbosity) {
        this.verbosity = verbosity;
    }

    public int getVerbosity() {
        return verbosity;
    }

    public void setShellDirectory(File directory) {
        this.shellDirectory = directory;
    }

    public File getShellDirectory() {
        return shellDirectory;
    }
}

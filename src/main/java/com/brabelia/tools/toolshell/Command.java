package com.brabelia.tools.toolshell;

import java.util.Iterator;
import java.util.List;

/**
 * Command represents actions that a {@link ToolShell} can perform.  The
 * <code>getCommandName()</code> method determines when a Command should be
 * executed. The <code>getShortHelp()</code> and <code>getLongHelp()</code>
 * methods define the help text available about the Command.
 *
 * <p>
 * The signature for the <code>executeCommand(Iterator)</code> of a command will
 * be the command name, followed by additional arguments.  For example, a command
 * with the word "foo" as its command name may have a signature like
 * <code>foo &lt;bar&gt;</code>. The execution method will receive an iterator
 * which includes every word in the command phrase, including "foo" and
 * <code>&lt;bar&gt;</code>.
 * </p>
 */
public interface Command {

	/**
	 * Has the same value as ToolCommandImpl.CATEGORY_TOOL, so the two must stay equal.
	 */
	public static final String CATEGORY_TOOL = "Tool"; //$NON-NLS-1$
	
    // these constants are used as the return value from executeCommand
    /**
     * Return this value from the execute method to indicate to the ToolShell
     * that the tool should continue to execute.
     */
    public static final boolean CONTINUE = true;
    /**
     * Return this value from the execute method to indicate to the ToolShell
     * that the tool should terminate.
     */
    public static final boolean EXIT = false;

	/**
	 * Get the name of the Command; this must be the first word of a command
	 * entry.
	 */
    public String getCommandName();

	/**
	 * The help text for the Command . This is output for the help or format
	 * commands.
	 */
    public String getArgHelp();
    /**
     * getShortHelp
     */
    public String getShortHelp();

	/**
	 * The help text for the Command . This is output for the help or format
	 * commands.
	 */
    public String getLongHelp(List sourceNames);

    /**
     * Get the category that this Command falls under.  This uses the CATEGORY_
     * constants in this interface.
     */
    public String getHelpCategory();

    /**
     * Gives the command the shell it prints through and whose contexts it uses.
     */
    public void setToolShell(ToolShell shell);

    /**
     * The iterator starts at the command word. Return CONTINUE to keep the shell running or EXIT
     * to end it.
     */
    public boolean executeCommand(Iterator argIter) throws Exception;
    
    /**
     * Reports whether the command has all it needs for the given sources.
     */
    public boolean isComplete(List sources);

}

package com.brabelia.tools.toolshell;

/**
 * <code>ToolCommandImpl</code> extends {@link com.brabelia.tools.toolshell.CommandImpl}
 * to provide an implementation to collect all the general tool commands.
 */
public abstract class ToolCommandImpl extends CommandImpl {
    

	/**
	 * Must match Command.CATEGORY_TOOL, because help groups commands by this string.
	 */
	public static final String CATEGORY_TOOL = "Tool"; //$NON-NLS-1$

	public String getHelpCategory() {
		return CATEGORY_TOOL;
	}
}

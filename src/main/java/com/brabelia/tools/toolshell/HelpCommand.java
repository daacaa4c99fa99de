/*
 * Implements help. With no further words it builds the list of registered commands, grouped by
 * help category and sorted by name, formats it as definitions and prints a footer. With words it
 * looks up the command they name through the shell and prints its name with its argument help,
 * then its long help or, when that is null, its short help. An unknown name is reported as an
 * error, and each path returns true.
 */
package com.brabelia.tools.toolshell;

import com.brabelia.tools.ToolsPlugin;
import com.brabelia.tools.toolshell.parser.CommandIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <code>help</code> lists the shell's commands by category with their arguments and short help;
 * <code>help &lt;command&gt;</code> prints the long help of one command.
 */
public class HelpCommand extends ToolCommandImpl {

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(Iterator)
     */
    public boolean executeCommand(Iterator argIter) {
        // Skips the command word
        argIter.next();
        // Words left after the command word mean help for one command, otherwise the full list is
        // printed.
        if (argIter.hasNext()) {
            List words = new ArrayList();
            while (argIter.hasNext()) {
                words.add(argIter.next());
            }
            // All remaining words go to the lookup, so a command whose name spans several words
            // can be found.
            Command command = toolShell.findCommand(words.iterator());
            if (command == null) {
                printlnError(ToolsPlugin.Util.getString("HelpCommand.error_unknown_command", //$NON-NLS-1$
                             CommandIterator.wordsToString(words.iterator())));
                // An unknown command prints an error but still returns true, like the other paths.
                return true;
            }
            printCommandHelp(command);
            return true;
        }
        // The list lines put " - " at column 34, so formatDefinition indents continuation lines by
        // 37 (not over 39, half of the line width) and they sit under the short help; a name with
        // arguments that runs past column 34 pushes the dash further, and the indent falls back to
        // the two leading spaces plus 4, that is 6.
        printlnVerbose(formatDefinition(getCommandList()));
        printlnVerbose(ToolsPlugin.Util.getString("HelpCommand.footer")); //$NON-NLS-1$
        return true;
    }

    private void printCommandHelp(Command command) {
        String args = command.getArgHelp();
        // For example "help [command]", or just the name when the argument help is null or empty.
        printlnVerbose(command.getCommandName() + (args == null || args.length() == 0 ? "" : " " + args)); //$NON-NLS-1$ //$NON-NLS-2$
        // The long help is asked for with an empty argument list.
        String help = command.getLongHelp(new ArrayList());
        if (help == null) {
            help = command.getShortHelp();
        }
        if (help != null) {
            printlnVerbose(format(help));
        }
    }

    /**
     * @return the lines of the command list, grouped by category
     */
    private String getCommandList() {
        // A command registered under several names (exit, quit, bye) is listed once.
        Map seen = new IdentityHashMap();
        // Categories come out in the natural order of their keys.
        Map byCategory = new TreeMap();
        for (Iterator iter = toolShell.getCommands().values().iterator(); iter.hasNext();) {
            Command command = (Command) iter.next();
            // The identity map's put returns the earlier value for a command object already seen,
            // so a command registered under several names is listed once.
            if (seen.put(command, command) != null) {
                continue;
            }
            // Commands with the same category share one list, made on the first one met.
            List list = (List) byCategory.get(command.getHelpCategory());
            if (list == null) {
                list = new ArrayList();
                byCategory.put(command.getHelpCategory(), list);
            }
            list.add(command);
        }
        StringBuffer text = new StringBuffer();
        for (Iterator cats = byCategory.entrySet().iterator(); cats.hasNext();) {
            Map.Entry entry = (Map.Entry) cats.next();
            text.append(ToolsPlugin.Util.getString("HelpCommand.category", entry.getKey())).append('\n'); //$NON-NLS-1$
            List list = (List) entry.getValue();
            // Within a category, names are sorted without regard to case.
            Collections.sort(list, new Comparator() {
                public int compare(Object a, Object b) {
                    return ((Command) a).getCommandName().compareToIgnoreCase(((Command) b).getCommandName());
                }
            });
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                Command command = (Command) iter.next();
                StringBuffer line = new StringBuffer("  ").append(command.getCommandName()); //$NON-NLS-1$
                // The argument help is added only when it is not null and not empty.
                if (command.getArgHelp() != null && command.getArgHelp().length() > 0) {
                    line.append(' ').append(command.getArgHelp());
                }
                if (command.getShortHelp() != null) {
                    // Padding to 34 characters lines up each " - " at the same column; a longer
                    // line gets no padding.
                    while (line.length() < 34) {
                        line.append(' ');
                    }
                    line.append(" - ").append(command.getShortHelp()); //$NON-NLS-1$
                }
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getCommandName()
     */
    public String getCommandName() {
        // The name, like the help texts below, is read from the tools message bundle.
        return ToolsPlugin.Util.getString("HelpCommand.commandName"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getLongHelp(List)
     */
    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("HelpCommand.longHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getShortHelp()
     */
    public String getShortHelp() {
        return ToolsPlugin.Util.getString("HelpCommand.shortHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#getArgHelp()
     */
    public String getArgHelp() {
        return ToolsPlugin.Util.getString("HelpCommand.argHelp"); //$NON-NLS-1$
    }
}

package com.brabelia.tools.toolshell;

import com.brabelia.tools.ToolsPlugin;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Base of the shell's commands: holds the shell and prints through it.
 */
public abstract class CommandImpl implements Command {

    /** The width that {@link #format(String)} wraps lines to. */
    public static final int LINE_WIDTH = 79;

    /** The shell that runs this command. */
    protected ToolShell toolShell;

    /**
     * @see com.brabelia.tools.toolshell.Command#setToolShell(ToolShell)
     */
    public void setToolShell(ToolShell shell) {
        this.toolShell = shell;
    }

    /**
     * @see com.brabelia.tools.toolshell.Command#isComplete(List)
     */
    public boolean isComplete(List sources) {
        return true;
    }

    protected void printlnVerbose(String text) {
        toolShell.printlnVerbose(text);
    }

    protected void printlnError(String text) {
        toolShell.printlnError(text);
    }

    protected void printlnException(Exception error) {
        toolShell.printlnException(error);
    }

    protected void printlnSQLException(SQLException error) {
        toolShell.printlnSQLException(error);
    }

    protected void printHelp(String text) {
        toolShell.printHelp(text);
    }

    /**
     * Prints the properties as <code>name=value</code> lines, sorted by name.
     */
    protected void printlnProperties(Properties properties) {
        List names = new ArrayList(properties.stringPropertyNames());
        Collections.sort(names);
        for (Iterator iter = names.iterator(); iter.hasNext();) {
            String name = (String) iter.next();
            printlnVerbose("    " + name + "=" + properties.getProperty(name)); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Reads the remaining arguments as properties, each one word <code>name=value</code> (quote a
     * value that holds spaces: <code>name="a value"</code>).
     * @throws IllegalArgumentException for a word without '='
     */
    protected Properties getPropertiesFromArguments(Iterator args) {
        Properties properties = new Properties();
        while (args.hasNext()) {
            String word = (String) args.next();
            int equals = word.indexOf('=');
            if (equals <= 0) {
                throw new IllegalArgumentException(ToolsPlugin.Util.getString("CommandImpl.error_bad_property", word)); //$NON-NLS-1$
            }
            properties.setProperty(word.substring(0, equals).trim(), word.substring(equals + 1).trim());
        }
        return properties;
    }

    /**
     * Formats a definition list: each line <code>term - definition</code> whose definition is too
     * long is wrapped, the continuation lines indented under the definition.
     */
    protected String formatDefinition(String text) {
        StringBuffer result = new StringBuffer();
        String[] lines = text.split("\r?\n", -1); //$NON-NLS-1$
        for (int i = 0; i < lines.length; i++) {
            int dash = lines[i].indexOf(" - "); //$NON-NLS-1$
            int indent = dash < 0 || dash + 3 > LINE_WIDTH / 2 ? leadingSpaces(lines[i]) + 4 : dash + 3;
            wrap(lines[i], indent, result);
            if (i < lines.length - 1) {
                result.append('\n');
            }
        }
        return result.toString();
    }

    /**
     * Formats text for the console: lines longer than the line width are wrapped at spaces, the
     * continuation lines keeping the indentation of their line.
     */
    public static String format(String text) {
        StringBuffer result = new StringBuffer();
        String[] lines = text.split("\r?\n", -1); //$NON-NLS-1$
        for (int i = 0; i < lines.length; i++) {
            wrap(lines[i], leadingSpaces(lines[i]), result);
            if (i < lines.length - 1) {
                result.append('\n');
            }
        }
        return result.toString();
    }

    private static int leadingSpaces(String line) {
        int count = 0;
        while (count < line.length() && line.charAt(count) == ' ') {
            count++;
        }
        return count;
    }

    private static void wrap(String line, int indent, StringBuffer result) {
        String rest = line;
        while (rest.length() > LINE_WIDTH) {
            int cut = rest.lastIndexOf(' ', LINE_WIDTH);
            if (cut <= indent) {
                break;
            }
            result.append(rest.substring(0, cut)).append('\n');
            StringBuffer next = new StringBuffer();
            for (int i = 0; i < indent; i++) {
                next.append(' ');
            }
            rest = next.append(rest.substring(cut + 1).trim()).toString();
        }
        result.append(rest);
    }
}

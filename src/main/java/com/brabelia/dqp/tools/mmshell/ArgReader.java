package com.brabelia.dqp.tools.mmshell;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the command-line options of the MMShell (the text of the bundle key
 * <code>MMShell.usage</code> lists them):
 * <pre>
 *   -help              print the usage and exit
 *   -script &lt;file&gt;     run the commands of the script file
 *   -command &lt;words&gt;   run one command: all the words that follow
 *   -vdb &lt;folder&gt;      open the VDB at start
 *   -loglevel &lt;n&gt;      the verbosity
 *   -batch             batch mode (mode 1); without it the shell is interactive (mode 0)
 * </pre>
 */
public class ArgReader {

    /** The mode of an interactive shell. */
    public static final int MODE_INTERACTIVE = 0;
    /** The mode of a shell in batch mode. */
    public static final int MODE_BATCH = 1;

    private boolean help = false;
    private String scriptFile;
    private String[] command;
    private String vdb;
    private int logLevel = 0;
    private int mode = MODE_INTERACTIVE;

    /**
     * @throws IllegalArgumentException for an unknown option, an option without its value, or
     *         a log level that is not a number
     */
    public ArgReader(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            if (option.equalsIgnoreCase("-help") || option.equals("-h") || option.equals("-?")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                help = true;
            } else if (option.equalsIgnoreCase("-batch")) { //$NON-NLS-1$
                mode = MODE_BATCH;
            } else if (option.equalsIgnoreCase("-script")) { //$NON-NLS-1$
                scriptFile = value(args, ++i, option);
            } else if (option.equalsIgnoreCase("-vdb")) { //$NON-NLS-1$
                vdb = value(args, ++i, option);
            } else if (option.equalsIgnoreCase("-loglevel")) { //$NON-NLS-1$
                logLevel = Integer.parseInt(value(args, ++i, option));
            } else if (option.equalsIgnoreCase("-command")) { //$NON-NLS-1$
                List words = new ArrayList();
                for (i++; i < args.length; i++) {
                    words.add(args[i]);
                }
                if (words.isEmpty()) {
                    throw new IllegalArgumentException(option);
                }
                command = (String[]) words.toArray(new String[words.size()]);
            } else {
                throw new IllegalArgumentException(option);
            }
        }
    }

    private static String value(String[] args, int index, String option) {
        if (index >= args.length) {
            throw new IllegalArgumentException(option);
        }
        return args[index];
    }

    public boolean requestedHelp() {
        return help;
    }

    public String getScriptFile() {
        return scriptFile;
    }

    public String[] getCommand() {
        return command;
    }

    public String getVdb() {
        return vdb;
    }

    public int getLogLevel() {
        return logLevel;
    }

    /**
     * @return {@link #MODE_INTERACTIVE} or {@link #MODE_BATCH}
     */
    public int getMode() {
        return mode;
    }
}

package com.brabelia.tools.toolshell.log;

import java.io.PrintStream;

/**
 * Sends the shell's output to the streams registered for each destination.
 */
public interface ShellLogger {

    /**
     * The destinations of the shell's output: the log file, the record of the commands run, and
     * the console's standard output and standard error.
     */
    public static enum DEST { LOG, COMMAND, STDOUT, STDERR }

    /**
     * Adds a stream that receives everything sent to the destination.
     */
    public void addDestination(DEST dest, PrintStream stream);

    /**
     * Prints the text, without a line end, to every stream of the destination.
     */
    public void print(DEST dest, String text);

    /**
     * Prints the text and a line end to every stream of the destination.
     */
    public void println(DEST dest, String text);

    /**
     * Prints the stack trace of the error to every stream of the destination.
     */
    public void printStackTrace(DEST dest, Throwable error);

    /**
     * Flushes every stream.
     */
    public void flush();
}

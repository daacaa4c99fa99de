/*
 * Sends each piece of text to every PrintStream registered for a destination, in the order the
 * streams were added by addDestination. Each write flushes each stream it reaches at once, and a
 * destination with no registered stream drops the text.
 */
package com.brabelia.tools.toolshell.log;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The shell's logger: each destination has a list of streams, and text sent to a destination goes
 * to each of them.
 */
public class Logger implements ShellLogger {

    /**
     * Lists of streams keyed by destination; a stream added twice to one destination receives
     * everything twice.
     */
    private Map destinations = new HashMap();

    public void addDestination(DEST dest, PrintStream stream) {
        List streams = (List) destinations.get(dest);
        if (streams == null) {
            streams = new ArrayList();
            destinations.put(dest, streams);
        }
        streams.add(stream);
    }

    private List getStreams(DEST dest) {
        List streams = (List) destinations.get(dest);
        // An unregistered destination yields a fresh empty list, so writes to it do nothing and
        // the map stays unchanged.
        return streams == null ? new ArrayList() : streams;
    }

    public void print(DEST dest, String text) {
        for (Iterator iter = getStreams(dest).iterator(); iter.hasNext();) {
            PrintStream stream = (PrintStream) iter.next();
            stream.print(text);
            // Flushing at once makes a prompt printed without a line end appear before the shell
            // blocks reading the next line.
            stream.flush();
        }
    }

    public void println(DEST dest, String text) {
        for (Iterator iter = getStreams(dest).iterator(); iter.hasNext();) {
            PrintStream stream = (PrintStream) iter.next();
            stream.println(text);
            stream.flush();
        }
    }

    public void printStackTrace(DEST dest, Throwable error) {
        for (Iterator iter = getStreams(dest).iterator(); iter.hasNext();) {
            PrintStream stream = (PrintStream) iter.next();
            error.printStackTrace(stream);
            stream.flush();
        }
    }

    public void flush() {
        for (Iterator iter = destinations.values().iterator(); iter.hasNext();) {
            for (Iterator streams = ((List) iter.next()).iterator(); streams.hasNext();) {
                ((PrintStream) streams.next()).flush();
            }
        }
    }
}

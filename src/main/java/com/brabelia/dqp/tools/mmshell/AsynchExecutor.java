package com.brabelia.dqp.tools.mmshell;

/**
 * Runs work in the background, on a daemon thread that does not keep the shell from ending.
 */
public class AsynchExecutor {

    public static void execute(Runnable work) {
        Thread thread = new Thread(work, "MMShell background"); //$NON-NLS-1$
        thread.setDaemon(true);
        thread.start();
    }
}

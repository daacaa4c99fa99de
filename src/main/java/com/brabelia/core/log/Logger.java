package com.brabelia.core.log;

/**
 * A named logger of the product (java.util.logging underneath).
 */
public class Logger extends java.util.logging.Logger {

    public Logger(String name) {
        super(name, null);
    }
}

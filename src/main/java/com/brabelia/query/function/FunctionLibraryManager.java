package com.brabelia.query.function;

/**
 * Holds the one function library of the engine.
 */
public class FunctionLibraryManager {

    private static final FunctionLibrary LIBRARY = new FunctionLibrary();

    private FunctionLibraryManager() {
    }

    public static FunctionLibrary getFunctionLibrary() {
        return LIBRARY;
    }
}

/*
 * Contract for shell state that releases its resources through close, which may throw.
 */
package com.brabelia.tools.toolshell;

public interface CommandContext {

    public void close() throws Exception;

}

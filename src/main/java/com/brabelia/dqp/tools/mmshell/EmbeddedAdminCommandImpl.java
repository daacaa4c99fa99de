/*
 * Abstract base for the mmshell admin commands; its constructor only delegates to VDBCommandImpl.
 */
package com.brabelia.dqp.tools.mmshell;

public abstract class EmbeddedAdminCommandImpl extends VDBCommandImpl {

    public EmbeddedAdminCommandImpl() {
        super();
    }

}

package com.brabelia.dqp;

import com.brabelia.core.util.BundleUtil;

/**
 * The query server's messages.
 */
public class DQPPlugin {

    /** Logs details of the messages that the connector managers receive. */
    public static boolean DEBUG = false;

    public static final BundleUtil Util = new BundleUtil("com.brabelia.dqp.i18n"); //$NON-NLS-1$
}

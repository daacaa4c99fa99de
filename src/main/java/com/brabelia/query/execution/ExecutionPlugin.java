package com.brabelia.query.execution;

import com.brabelia.core.util.BundleUtil;

/**
 * Messages of the query engine's planning, processing and criteria folding.
 */
public class ExecutionPlugin {

    public static final BundleUtil Util = new BundleUtil("com.brabelia.query.execution.i18n"); //$NON-NLS-1$

    private ExecutionPlugin() {
    }
}

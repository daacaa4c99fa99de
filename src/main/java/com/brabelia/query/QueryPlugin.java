package com.brabelia.query;

import com.brabelia.core.util.BundleUtil;

/**
 * Messages of the query engine's language, functions, evaluation, resolving and rewriting.
 */
public class QueryPlugin {

    public static final BundleUtil Util = new BundleUtil("com.brabelia.query.i18n"); //$NON-NLS-1$

    private QueryPlugin() {
    }
}

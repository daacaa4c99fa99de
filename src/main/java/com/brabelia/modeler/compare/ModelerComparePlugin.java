package com.brabelia.modeler.compare;

import com.brabelia.core.util.BundleUtil;

import java.util.Map;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * The model compare plug-in: differences between a model and a new version of it, and their merge.
 */
public class ModelerComparePlugin {

    public static final String PLUGIN_ID = "com.brabelia.modeler.compare"; //$NON-NLS-1$

    public static final BundleUtil Util = new BundleUtil(PLUGIN_ID + ".i18n"); //$NON-NLS-1$

    /**
     * @param mapping collects, over all the processors given it, each object of a new version
     * matched to its object of the existing model
     */
    public static DifferenceProcessor createDifferenceProcessor(Resource existing, Resource neww, Map mapping) {
        return new DifferenceProcessor(existing, neww, mapping);
    }

    public static MergeProcessor createMergeProcessor(DifferenceProcessor differences) {
        return new MergeProcessor(differences);
    }
}

/*
 * Holds one shared instance made during class initialization; aspectOf returns it or throws with
 * any recorded creation failure, and hasAspect reports whether it exists.
 */
package com.brabelia.metamodels.dataaccess.aspectj;

import com.brabelia.core.aspectj.aspects.AbstractBrabeLiaAspect;

import org.aspectj.lang.NoAspectBoundException;

public final class DataAccessMetamodelAspect extends AbstractBrabeLiaAspect {

    /**
     * Set only if creating the instance throws, and passed on as the cause from aspectOf.
     */
    private static Throwable initFailureCause;
    public static DataAccessMetamodelAspect aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_brabelia_metamodels_dataaccess_aspectj_DataAccessMetamodelAspect",initFailureCause);
        }
        return ajc$perSingletonInstance;
    }
    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    public static DataAccessMetamodelAspect ajc$perSingletonInstance;

    static {
        // Runs before the later static block, so the CFlowCounter exists before the instance is
        // constructed.
        ajc$preClinit();
    }

    private static void ajc$postClinit() {
      com.brabelia.metamodels.dataaccess.aspectj.DataAccessMetamodelAspect.ajc$perSingletonInstance = new com.brabelia.metamodels.dataaccess.aspectj.DataAccessMetamodelAspect();
    }

    public static org.aspectj.runtime.internal.CFlowCounter ajc$cflowCounter$0;
    static void ajc$preClinit() {
        ajc$cflowCounter$0 = new org.aspectj.runtime.internal.CFlowCounter();
    }

    static {
        try {
            ajc$postClinit();
        } catch (Throwable t) {
            // The instance stays null, so hasAspect returns false and aspectOf throws, while class
            // loading still succeeds.
            initFailureCause = t;
        }
    }
}

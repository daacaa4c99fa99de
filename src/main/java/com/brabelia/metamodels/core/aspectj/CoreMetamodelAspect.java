package com.brabelia.metamodels.core.aspectj;

import com.brabelia.core.aspectj.aspects.AbstractBrabeLiaAspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.runtime.internal.CFlowCounter;

public final class CoreMetamodelAspect extends AbstractBrabeLiaAspect {

    private static Throwable ajc$initFailureCause = null;
    
    public static CFlowCounter ajc$cflowCounter$0;
    
    static {
        // The counter is created first and outside the try, so a failure here fails class loading
        // itself.
        ajc$preClinit();
        try {
            // A failing constructor is caught so class loading still succeeds; the instance stays
            // null and the cause is kept for aspectOf.
            ajc$postClinit();
        } catch (Throwable e) {
            ajc$initFailureCause = e;
        }
    }

    /** Field for the per-JVM instance */
    public static CoreMetamodelAspect ajc$perSingletonInstance;

    /**
     * @return instance of CoreMetamodelAspect aspect for the JVM
     * @throws NoAspectBoundException if no instance exists
     */
    public static CoreMetamodelAspect aspectOf() {
        if (ajc$perSingletonInstance == null) {
            // Carries the stored construction failure as cause, or null if none.
            throw new NoAspectBoundException("com_brabelia_metamodels_core_aspectj_CoreMetamodelAspect", ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    /**
     * @return <code>true</code> if an instance of the CoreMetamodelAspect aspect exists for the JVM
     */
    public static boolean hasAspect() {
        // Unlike aspectOf, this never throws.
        if (ajc$perSingletonInstance != null) {
            return true;
        }
        return false;
    }

    /** Creates the singleton aspect instance. */
    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new CoreMetamodelAspect();
    }

    /** Creates the control-flow counter used by the aspect. */
    static void ajc$preClinit() {
        ajc$cflowCounter$0 = new CFlowCounter();
    }
}

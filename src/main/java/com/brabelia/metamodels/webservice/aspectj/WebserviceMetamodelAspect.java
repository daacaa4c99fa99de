/*
 * Keeps one shared instance of the aspect, created when the class initializes, and hands it out
 * through aspectOf; any failure while creating it is kept and reported when the instance is asked
 * for.
 */
package com.brabelia.metamodels.webservice.aspectj;

import com.brabelia.core.aspectj.aspects.AbstractBrabeLiaAspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.runtime.internal.CFlowCounter;

public final class WebserviceMetamodelAspect extends AbstractBrabeLiaAspect {

    public static WebserviceMetamodelAspect ajc$perSingletonInstance;
    private static Throwable initFailureCause;
    public static CFlowCounter ajc$cflowCounter$0;
    static {
        ajc$preClinit();
        try {
            ajc$postClinit();
        } catch (Throwable e) {
            // Storing the error instead of rethrowing lets the class still load; aspectOf later
            // passes it on as the cause.
            initFailureCause = e;
        }
    }
    public static WebserviceMetamodelAspect aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_brabelia_metamodels_webservice_aspectj_WebserviceMetamodelAspect",initFailureCause);
        }
        return ajc$perSingletonInstance;
    }
    /**
     * Tests for the instance without the exception aspectOf throws when it is null.
     */
    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }
    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new WebserviceMetamodelAspect();
    }
    static void ajc$preClinit() {
        ajc$cflowCounter$0 = new CFlowCounter();
    }
}

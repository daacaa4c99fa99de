/*
 * Builds one instance of this aspect while the class initializes and hands it out through a lookup
 * that fails if that build failed. The static block first creates the counter in preClinit and
 * then the instance in postClinit. A throwable from postClinit is stored instead of stopping class
 * loading, and aspectOf later reports it as the cause.
 */
package com.brabelia.metamodels.wsdl.aspectj;

import com.brabelia.core.aspectj.aspects.AbstractBrabeLiaAspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.runtime.internal.CFlowCounter;

public final class WsdlMetamodelAspect extends AbstractBrabeLiaAspect {
    /**
     * Set only when postClinit throws, and kept as the cause for aspectOf's exception.
     */
    private static Throwable initFailureCause;

    static {
        // This call sits outside the try, so a failure here makes class initialization itself
        // fail.
        preClinit();
        try {
            postClinit();
        } catch (Throwable e) {
            initFailureCause = e;
        }
    }

    public static WsdlMetamodelAspect aspectOf() {
        // The instance is null only when postClinit threw.
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_brabelia_metamodels_wsdl_aspectj_WsdlMetamodelAspect",
                                             initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    /**
     * Answers false instead of throwing when no instance was built.
     */
    public static boolean hasAspect() {
        if (ajc$perSingletonInstance != null) {
            return true;
        } else {
            return false;
        }
    }

    private static void postClinit() {
        ajc$perSingletonInstance = new com.brabelia.metamodels.wsdl.aspectj.
        WsdlMetamodelAspect();
    }

    //!!!!!!!!!!!!!!!!!!!!!
    // Generated Section Starts
    //!!!!!!!!!!!!!!!!!!!!!

    public static com.brabelia.metamodels.wsdl.aspectj.
    WsdlMetamodelAspect ajc$perSingletonInstance;
    public static CFlowCounter ajc$cflowCounter$0;
    
    static void preClinit() {
        ajc$cflowCounter$0 = new CFlowCounter();
    }

    //!!!!!!!!!!!!!!!!!!!!!
    // Generated Section Ends
    //!!!!!!!!!!!!!!!!!!!!!

}

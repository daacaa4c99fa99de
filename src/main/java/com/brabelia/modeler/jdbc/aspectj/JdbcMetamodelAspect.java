/*
 * Keeps one shared instance of this aspect plus a control-flow counter, both created during class
 * initialization. A failure while creating the instance is recorded rather than thrown, and
 * aspectOf then reports it.
 */
package com.brabelia.modeler.jdbc.aspectj;

import com.brabelia.core.aspectj.aspects.AbstractBrabeLiaAspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.runtime.internal.CFlowCounter;

public final class JdbcMetamodelAspect extends AbstractBrabeLiaAspect {

    private static Throwable initFailureCause;

    public static CFlowCounter ajc$cflowCounter$0;

    public JdbcMetamodelAspect() {
    }

    public static JdbcMetamodelAspect aspectOf() {
        if (ajc$perSingletonInstance == null) {
            // Reached only when instance creation failed, and carries the recorded cause.
            throw new NoAspectBoundException("com_brabelia_modeler_jdbc_aspectj_JdbcMetamodelAspect",
                    initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    private static void postClinit() {
        ajc$perSingletonInstance = new JdbcMetamodelAspect();
    }

    public static JdbcMetamodelAspect ajc$perSingletonInstance;

    static void preClinit() {
        ajc$cflowCounter$0 = new CFlowCounter();
    }

    static {
        // Runs outside the try, so the counter exists even if instance creation fails.
        JdbcMetamodelAspect.preClinit();
        try {
            JdbcMetamodelAspect.postClinit();
        } catch (Throwable t) {
            // Catching here keeps class loading from failing.
            initFailureCause = t;
        }
    }

}

/*
 * Holds one shared aspect instance, built when the class initializes, plus a control-flow counter;
 * aspectOf returns it or throws with the recorded cause, and hasAspect checks without throwing.
 */
package com.brabelia.metamodels.people.aspectj;

import com.brabelia.core.aspectj.aspects.AbstractBrabeLiaAspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.runtime.internal.CFlowCounter;

public final class PeopleMetamodelAspect extends AbstractBrabeLiaAspect {
    public static PeopleMetamodelAspect aspectOf() {
        // Null only when instance creation in static initialization threw.
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_brabelia_metamodels_people_aspectj_PeopleMetamodelAspect", ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    public static PeopleMetamodelAspect ajc$perSingletonInstance;

    static {
        // Runs outside the try, so a failure creating the counter aborts class initialization
        // instead of being recorded.
        ajc$preClinit();
        try {
            ajc$postClinit();
        } catch (Throwable e) {
            // Kept so that aspectOf() can report why the aspect is not bound
            ajc$initFailureCause = e;
        }
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new PeopleMetamodelAspect();
    }

    static void ajc$preClinit() {
        ajc$cflowCounter$0 = new CFlowCounter();
    }

    private static Throwable ajc$initFailureCause;

    public static CFlowCounter ajc$cflowCounter$0;

}

/*
 * Creates one shared aspect instance during class initialization and returns it from aspectOf,
 * while hasAspect reports whether it exists. Any failure while building the instance is stored
 * instead of thrown, so aspectOf can report it later.
 */
package com.brabelia.metamodels.transformation.aspectj;

import com.brabelia.core.aspectj.aspects.AbstractBrabeLiaAspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.runtime.internal.CFlowCounter;

@SuppressWarnings("all")
public final class TransformationMetamodelAspect extends AbstractBrabeLiaAspect {
    
    /**
     * Stays null unless the constructor call in ajc$postClinit threw; aspectOf passes it as the
     * cause.
     */
    private static Throwable initFailureCause;
    public static TransformationMetamodelAspect ajc$perSingletonInstance;
    public static CFlowCounter ajc$cflowCounter$0;

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new TransformationMetamodelAspect();
    }

    static {
      // Runs outside the try, so a failure creating the counter aborts class initialization
      // itself.
      ajc$preClinit();
      try{
        ajc$postClinit();
      } catch (Throwable ex){initFailureCause = ex;
      }
    }

    public static TransformationMetamodelAspect aspectOf() {
        // Null here means construction failed during static initialization.
        if (ajc$perSingletonInstance == null)
          throw  new NoAspectBoundException("com_brabelia_metamodels_transformation_aspectj_TransformationMetamodelAspect",initFailureCause);
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        if (ajc$perSingletonInstance != null) { return true; } else { return false; }
    }

    static void ajc$preClinit() {
        ajc$cflowCounter$0 = new CFlowCounter();
    }
}

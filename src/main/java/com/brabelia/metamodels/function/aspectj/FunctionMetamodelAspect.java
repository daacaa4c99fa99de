/*
 * Holds one shared instance of the aspect, built during class initialisation, plus a control-flow
 * counter. Static setup creates the counter first and then tries to build the instance; if that
 * throws, the cause is kept so aspectOf can attach it to NoAspectBoundException, while hasAspect
 * simply returns false.
 */
package com.brabelia.metamodels.function.aspectj;

import com.brabelia.core.aspectj.aspects.AbstractBrabeLiaAspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.runtime.internal.CFlowCounter;

/**
 * Define the function metamodel aspect
 */
public final class FunctionMetamodelAspect
     extends AbstractBrabeLiaAspect
{

    static void preClinit()
    {
         // Runs before postClinit, so the counter exists even when building the instance fails.
         ajc$cflowCounter$0 = new CFlowCounter();
    }


    private static Throwable initFailureCause;

    // Referenced by name from woven code
    public static FunctionMetamodelAspect ajc$perSingletonInstance;

    // Referenced by name from woven code
    public static CFlowCounter ajc$cflowCounter$0;


    static
    {
         preClinit();
         try
         {
              postClinit();
         }
         catch (Throwable t)
         {
              // The error is swallowed here so class loading still finishes.
              initFailureCause = t;
         }
    }


    public static FunctionMetamodelAspect aspectOf()
    {
         // Stays null only when postClinit threw during static initialisation.
         if (ajc$perSingletonInstance == null)
         {
              throw new NoAspectBoundException("com_brabelia_metamodels_function_aspectj_FunctionMetamodelAspect", initFailureCause);
         }
         return ajc$perSingletonInstance;
    }


    public static boolean hasAspect()
    {
         return ajc$perSingletonInstance != null;
    }


    private static void postClinit()
    {
         ajc$perSingletonInstance = new FunctionMetamodelAspect();
    }


    public FunctionMetamodelAspect()
    {
    }

}

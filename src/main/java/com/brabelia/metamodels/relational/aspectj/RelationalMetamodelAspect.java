/*
 * Holds the single shared instance of a relational metamodel aspect and hands it out through
 * aspectOf(), with hasAspect() reporting whether it exists. The static block creates the
 * CFlowCounter first and then builds the singleton.
 */
package com.brabelia.metamodels.relational.aspectj;

import com.brabelia.core.aspectj.aspects.AbstractBrabeLiaAspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.runtime.internal.CFlowCounter;

public final class RelationalMetamodelAspect extends AbstractBrabeLiaAspect {
	
	private static Throwable initFailureCause;
    public static RelationalMetamodelAspect ajc$perSingletonInstance; 

    public static CFlowCounter ajc$cflowCounter$0; 
    
    public static RelationalMetamodelAspect aspectOf() {
        // A null instance can only mean the constructor threw during class loading, so the stored
        // cause is passed along.
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_brabelia_metamodels_relational_aspectj_RelationalMetamodelAspect",initFailureCause);
        }
		return ajc$perSingletonInstance;
    }
    
    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }
	
	private static void postClinit() {
        ajc$perSingletonInstance = 
            new com.brabelia.metamodels.relational.aspectj.RelationalMetamodelAspect();
    }

    static void preClinit() {
        ajc$cflowCounter$0 = new CFlowCounter();
    }

    static {
        // Runs before the try so the counter is set even when building the instance fails.
        preClinit();
        try {
            // A failure to create the singleton is kept and reported by aspectOf()
            postClinit();
        } catch (Throwable e) {
            initFailureCause = e;
        }
    }

}

/*
 * Keeps one shared aspect instance and a control-flow counter, both created during class
 * initialization. The counter is made first, then the instance; aspectOf() hands the instance out
 * or throws, and hasAspect() lets callers check first.
 */
package com.brabelia.metamodels.xml.aspectj;

import com.brabelia.core.aspectj.aspects.AbstractBrabeLiaAspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.runtime.internal.CFlowCounter;

public final class XmlMetamodelAspect extends AbstractBrabeLiaAspect {

	private static Throwable ajc$initFailureCause;
    public static XmlMetamodelAspect ajc$perSingletonInstance;
    public static CFlowCounter ajc$cflowCounter$0;
	
    public static XmlMetamodelAspect aspectOf() {
        // A null instance means construction failed, and the stored cause travels with the
        // exception.
        if (XmlMetamodelAspect.ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("com_brabelia_metamodels_xml_aspectj_XmlMetamodelAspect", XmlMetamodelAspect.ajc$initFailureCause);
		}
        return XmlMetamodelAspect.ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return XmlMetamodelAspect.ajc$perSingletonInstance != null;
    }

    // Builds the singleton aspect instance; a failure is kept and reported by aspectOf()
    static {
    	// This step sits outside the try, so its failure is not caught here.
    	XmlMetamodelAspect.ajc$preClinit();
		try {
			ajc$postClinit();
		} catch (Throwable e) {
			XmlMetamodelAspect.ajc$initFailureCause = e;
		}
    }
    
    private static void ajc$postClinit() {
        XmlMetamodelAspect.ajc$perSingletonInstance = new XmlMetamodelAspect();
    }
    
    static void ajc$preClinit() {
        XmlMetamodelAspect.ajc$cflowCounter$0 = new CFlowCounter();
    }
}

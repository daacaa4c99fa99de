/*
 * Holds one shared instance of an aspect built on AbstractBrabeLiaAspect. Class loading creates a
 * CFlowCounter and then the instance, keeping any exception from construction rather than failing
 * the load. aspectOf returns the instance or throws NoAspectBoundException with that cause, and
 * hasAspect reports whether it exists.
 */
package com.brabelia.metamodels.history.aspectj;

import com.brabelia.core.aspectj.aspects.AbstractBrabeLiaAspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.runtime.internal.CFlowCounter;

public final class HistoryMetamodelAspect extends AbstractBrabeLiaAspect {
    public HistoryMetamodelAspect() {
        super();
    }

    private static Throwable ajc$initFailureCause;
    public static HistoryMetamodelAspect ajc$perSingletonInstance;
    public static CFlowCounter ajc$cflowCounter$0;

    public static HistoryMetamodelAspect aspectOf() {
        // A null instance here means construction threw during class loading, and the stored cause
        // goes with the exception.
        if (ajc$perSingletonInstance == null) throw new org.aspectj.lang.NoAspectBoundException("com_brabelia_metamodels_history_aspectj_HistoryMetamodelAspect",ajc$initFailureCause);
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        if (ajc$perSingletonInstance != null) return true; else return false;
    }

    // Implementation of aspect instantiation
    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new HistoryMetamodelAspect();
    }

    static void ajc$preClinit() {
        ajc$cflowCounter$0 = new CFlowCounter();
    }

    static {
        // The counter is created first, so it exists even if building the instance fails.
        ajc$preClinit();
        try {
            ajc$postClinit();
        } catch (java.lang.Throwable e) {
            HistoryMetamodelAspect.ajc$initFailureCause = e;
        }
    }

}

/*
 * Checks that CoreMetamodelAspect reports an aspect and returns the same instance from repeated
 * aspectOf calls. Its cflow counter reports not valid when called outside any advised control
 * flow.
 */
package com.brabelia.metamodels.core.aspectj;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.core.aspectj.aspects.AbstractBrabeLiaAspect;

import org.junit.jupiter.api.Test;

public class MetamodelAspectTest {

    @Test
    void aspectIsAJvmSingleton() {
        assertTrue(CoreMetamodelAspect.hasAspect());
        AbstractBrabeLiaAspect aspect = CoreMetamodelAspect.aspectOf();
        assertSame(aspect, CoreMetamodelAspect.aspectOf());
        assertFalse(CoreMetamodelAspect.ajc$cflowCounter$0.isValid());
    }
}

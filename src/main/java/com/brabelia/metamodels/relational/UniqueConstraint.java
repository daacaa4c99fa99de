package com.brabelia.metamodels.relational;

import org.eclipse.emf.ecore.EClass;

/**
 * A unique constraint of a table.
 */
public class UniqueConstraint extends UniqueKey {

    public UniqueConstraint(EClass eClass) {
        super(eClass);
    }
}

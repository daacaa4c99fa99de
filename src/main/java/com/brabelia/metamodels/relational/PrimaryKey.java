package com.brabelia.metamodels.relational;

import org.eclipse.emf.ecore.EClass;

/**
 * The primary key of a table.
 */
public class PrimaryKey extends UniqueKey {

    public PrimaryKey(EClass eClass) {
        super(eClass);
    }
}

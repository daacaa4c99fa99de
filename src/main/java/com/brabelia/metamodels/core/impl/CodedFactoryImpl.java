package com.brabelia.metamodels.core.impl;

import java.lang.reflect.Constructor;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Base of the factories of the metamodels built in code ({@link CodedPackageImpl}): creates the
 * objects as typed instances of their classes.
 */
public abstract class CodedFactoryImpl extends EFactoryImpl {

    /**
     * Creates an instance of the class's instance class (each has a constructor taking its EClass).
     * @see org.eclipse.emf.ecore.EFactory#create(org.eclipse.emf.ecore.EClass)
     */
    public EObject create(EClass eClass) {
        try {
            Constructor ctor = eClass.getInstanceClass().getConstructor(new Class[] {EClass.class});
            return (EObject)ctor.newInstance(new Object[] {eClass});
        } catch (Exception err) {
            throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Gives the value of an enumeration as the enumeration's Java constant rather than as its literal.
     * @see org.eclipse.emf.ecore.EFactory#createFromString(org.eclipse.emf.ecore.EDataType, java.lang.String)
     */
    public Object createFromString(EDataType eDataType, String value) {
        Object result = super.createFromString(eDataType, value);
        return result instanceof EEnumLiteral ? ((EEnumLiteral)result).getInstance() : result;
    }
}

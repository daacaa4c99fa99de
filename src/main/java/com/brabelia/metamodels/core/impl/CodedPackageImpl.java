/*
 * Gives metamodel packages builders that create Ecore enumerations, classes, attributes and
 * references and add each to its owner, so a subclass constructor can describe its whole metamodel
 * in code. Each classifier is named after the simple name of its Java instance class, which
 * getEClass relies on to find it again. The feature names given here are the ones
 * CodedObjectImpl's get and set look up. Ecore objects come from the shared EcoreFactory, and data
 * types from EcorePackage.
 */
package com.brabelia.metamodels.core.impl;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * Base of the metamodel packages whose classes and features are built in code. Creating a
 * package registers it in the global package registry under its namespace URI, so model files of
 * the metamodel load wherever the package class has been touched.
 */
public abstract class CodedPackageImpl extends EPackageImpl {

    protected static final EcoreFactory ECORE = EcoreFactory.eINSTANCE;
    protected static final EcorePackage TYPES = EcorePackage.eINSTANCE;

    protected CodedPackageImpl(String name, String nsURI, String nsPrefix, EFactory factory) {
        super(nsURI, factory);
        // The super constructor takes only the URI and factory, so the name and prefix are set
        // here.
        setName(name);
        setNsURI(nsURI);
        setNsPrefix(nsPrefix);
    }

    /**
     * @return the class of the given instance class, e.g. <code>Column.class</code>
     */
    public EClass getEClass(Class instanceClass) {
        // Found by simple name, the name eClass gives each class; returns null when no classifier
        // matches.
        return (EClass)getEClassifier(instanceClass.getSimpleName());
    }

    /**
     * Adds the enumeration of a Java enum that implements {@link Enumerator}.
     */
    protected EEnum eEnum(Class enumClass) {
        EEnum result = ECORE.createEEnum();
        result.setName(enumClass.getSimpleName());
        result.setInstanceClass(enumClass);
        // Each literal copies name, literal and value from its constant and keeps the constant as
        // its instance, which CodedFactoryImpl.createFromString returns in place of the literal.
        Object[] values = enumClass.getEnumConstants();
        for (int i = 0; i < values.length; i++) {
            Enumerator value = (Enumerator)values[i];
            EEnumLiteral literal = ECORE.createEEnumLiteral();
            literal.setName(value.getName());
            literal.setLiteral(value.getLiteral());
            literal.setValue(value.getValue());
            literal.setInstance(value);
            result.getELiterals().add(literal);
        }
        getEClassifiers().add(result);
        return result;
    }

    protected EClass eClass(Class instanceClass, boolean isAbstract, EClass superType) {
        EClass result = ECORE.createEClass();
        result.setName(instanceClass.getSimpleName());
        result.setInstanceClass(instanceClass);
        result.setAbstract(isAbstract);
        if (superType != null) {
            result.getESuperTypes().add(superType);
        }
        // Adding to the package is what lets getEClass and the factory find the class later.
        getEClassifiers().add(result);
        return result;
    }

    protected static EAttribute attribute(EClass owner, String name, EClassifier type) {
        EAttribute result = ECORE.createEAttribute();
        result.setName(name);
        result.setEType(type);
        owner.getEStructuralFeatures().add(result);
        return result;
    }

    protected static EReference reference(EClass owner, String name, EClass type, boolean many, boolean containment) {
        EReference result = ECORE.createEReference();
        result.setName(name);
        result.setEType(type);
        // An upper bound of -1 is unbounded in Ecore and makes the reference a list; 1 makes it
        // single-valued.
        result.setUpperBound(many ? -1 : 1);
        result.setContainment(containment);
        owner.getEStructuralFeatures().add(result);
        return result;
    }

    /**
     * With each end naming the other, EMF keeps both sides in step when one is changed.
     */
    protected static void opposites(EReference one, EReference other) {
        one.setEOpposite(other);
        other.setEOpposite(one);
    }
}

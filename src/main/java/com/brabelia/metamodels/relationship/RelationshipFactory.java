/*
 * Creates relationship model objects. Each method looks up the EClass that the package singleton
 * built for the Java class, passes it to the inherited create and casts the result. The lookup
 * happens per call, so the first creation forces the package to be built.
 */
package com.brabelia.metamodels.relationship;

import com.brabelia.metamodels.core.impl.CodedFactoryImpl;
import com.brabelia.metamodels.relationship.impl.RelationshipPackageImpl;

/**
 * Creates the objects of the relationship metamodel.
 */
public class RelationshipFactory extends CodedFactoryImpl {

    public static final RelationshipFactory eINSTANCE = new RelationshipFactory();

    public Relationship createRelationship() {
        return (Relationship)create(RelationshipPackageImpl.eINSTANCE.getEClass(Relationship.class));
    }

    public RelationshipType createRelationshipType() {
        return (RelationshipType)create(RelationshipPackageImpl.eINSTANCE.getEClass(RelationshipType.class));
    }

    public RelationshipRole createRelationshipRole() {
        return (RelationshipRole)create(RelationshipPackageImpl.eINSTANCE.getEClass(RelationshipRole.class));
    }
}

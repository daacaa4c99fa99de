/*
 * Builds the relationship metamodel in the singleton's constructor. It declares the role class
 * first, then the type class that owns roles, then the relationship class that refers to types,
 * since a class must exist before a reference can name it. None of the three has a superclass, so
 * each declares its own name attribute, and the typed accessors read these features by the names
 * given here.
 */
package com.brabelia.metamodels.relationship.impl;

import com.brabelia.metamodels.core.impl.CodedPackageImpl;
import com.brabelia.metamodels.relationship.Relationship;
import com.brabelia.metamodels.relationship.RelationshipFactory;
import com.brabelia.metamodels.relationship.RelationshipRole;
import com.brabelia.metamodels.relationship.RelationshipType;

import org.eclipse.emf.ecore.EClass;

/**
 * The relationship metamodel: typed relationships between objects of any models (e.g. a table
 * that manifests a class), their types and the roles of the types.
 */
public class RelationshipPackageImpl extends CodedPackageImpl {

    public static final String eNAME = "relationship"; //$NON-NLS-1$
    public static final String eNS_URI = "http://www.brabelia.com/metamodels/Relationship"; //$NON-NLS-1$
    public static final String eNS_PREFIX = "relationship"; //$NON-NLS-1$

    public static final RelationshipPackageImpl eINSTANCE = new RelationshipPackageImpl();

    private RelationshipPackageImpl() {
        super(eNAME, eNS_URI, eNS_PREFIX, RelationshipFactory.eINSTANCE);

        EClass role = eClass(RelationshipRole.class, false, null);
        attribute(role, "name", TYPES.getEString()); //$NON-NLS-1$
        attribute(role, "lowerBound", TYPES.getEInt()); //$NON-NLS-1$
        // With a default of -1, a role whose upper bound was never set counts as unbounded.
        attribute(role, "upperBound", TYPES.getEInt()).setDefaultValueLiteral("-1"); //$NON-NLS-1$ //$NON-NLS-2$
        attribute(role, "navigable", TYPES.getEBoolean()); //$NON-NLS-1$
        attribute(role, "constraint", TYPES.getEString()); //$NON-NLS-1$
        EClass type = eClass(RelationshipType.class, false, null);
        attribute(type, "name", TYPES.getEString()); //$NON-NLS-1$
        attribute(type, "label", TYPES.getEString()); //$NON-NLS-1$
        attribute(type, "oppositeLabel", TYPES.getEString()); //$NON-NLS-1$
        attribute(type, "crossModel", TYPES.getEBoolean()); //$NON-NLS-1$
        attribute(type, "directed", TYPES.getEBoolean()); //$NON-NLS-1$
        // superType points back at the same class, so types form a hierarchy, while roles is an
        // owned list.
        reference(type, "superType", type, false, false); //$NON-NLS-1$
        reference(type, "roles", role, true, true); //$NON-NLS-1$
        EClass relationship = eClass(Relationship.class, false, null);
        attribute(relationship, "name", TYPES.getEString()); //$NON-NLS-1$
        reference(relationship, "type", type, false, false); //$NON-NLS-1$
        // Sources and targets accept any EObject and do not own it, so the ends of a relationship
        // may sit in other models. ownedRelationships, by contrast, owns nested relationships of
        // the same class.
        reference(relationship, "sources", TYPES.getEObject(), true, false); //$NON-NLS-1$
        reference(relationship, "targets", TYPES.getEObject(), true, false); //$NON-NLS-1$
        reference(relationship, "ownedRelationships", relationship, true, true); //$NON-NLS-1$
    }
}

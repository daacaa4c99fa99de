package com.brabelia.metamodels.relationship;

import com.brabelia.metamodels.core.impl.CodedObjectImpl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

/**
 * A relationship of a {@link RelationshipType} from source objects to target objects, which may
 * live in other models; it may own nested relationships.
 */
public class Relationship extends CodedObjectImpl {

    public Relationship(EClass eClass) {
        super(eClass);
    }

    public String getName() {
        return (String)get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }

    public RelationshipType getType() {
        return (RelationshipType)get("type"); //$NON-NLS-1$
    }

    public void setType(RelationshipType type) {
        set("type", type); //$NON-NLS-1$
    }

    /** @return the source objects */
    public EList getSources() {
        return (EList)get("sources"); //$NON-NLS-1$
    }

    /** @return the target objects */
    public EList getTargets() {
        return (EList)get("targets"); //$NON-NLS-1$
    }

    /** @return the nested {@link Relationship}s */
    public EList getOwnedRelationships() {
        return (EList)get("ownedRelationships"); //$NON-NLS-1$
    }
}

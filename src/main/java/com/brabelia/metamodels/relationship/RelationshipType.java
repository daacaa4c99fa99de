package com.brabelia.metamodels.relationship;

import com.brabelia.metamodels.core.impl.CodedObjectImpl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

/**
 * The type of {@link Relationship}s: its labels read from source to target and back, whether it
 * is directed and may cross models, its super type and its roles.
 */
public class RelationshipType extends CodedObjectImpl {

    public RelationshipType(EClass eClass) {
        super(eClass);
    }

    public String getName() {
        return (String)get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }

    public String getLabel() {
        return (String)get("label"); //$NON-NLS-1$
    }

    public void setLabel(String label) {
        set("label", label); //$NON-NLS-1$
    }

    public String getOppositeLabel() {
        return (String)get("oppositeLabel"); //$NON-NLS-1$
    }

    public void setOppositeLabel(String label) {
        set("oppositeLabel", label); //$NON-NLS-1$
    }

    public boolean isCrossModel() {
        return ((Boolean)get("crossModel")).booleanValue(); //$NON-NLS-1$
    }

    public void setCrossModel(boolean crossModel) {
        set("crossModel", Boolean.valueOf(crossModel)); //$NON-NLS-1$
    }

    public boolean isDirected() {
        return ((Boolean)get("directed")).booleanValue(); //$NON-NLS-1$
    }

    public void setDirected(boolean directed) {
        set("directed", Boolean.valueOf(directed)); //$NON-NLS-1$
    }

    public RelationshipType getSuperType() {
        return (RelationshipType)get("superType"); //$NON-NLS-1$
    }

    public void setSuperType(RelationshipType superType) {
        set("superType", superType); //$NON-NLS-1$
    }

    /** @return the {@link RelationshipRole}s */
    public EList getRoles() {
        return (EList)get("roles"); //$NON-NLS-1$
    }
}

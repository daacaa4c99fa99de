package com.brabelia.metamodels.relationship;

import com.brabelia.metamodels.core.impl.CodedObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A role of a {@link RelationshipType}: its bounds (an upper bound of -1 is unbounded), whether
 * it is navigable, and a constraint text.
 */
public class RelationshipRole extends CodedObjectImpl {

    public RelationshipRole(EClass eClass) {
        super(eClass);
    }

    public String getName() {
        return (String)get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }

    public int getLowerBound() {
        return ((Integer)get("lowerBound")).intValue(); //$NON-NLS-1$
    }

    public void setLowerBound(int bound) {
        set("lowerBound", Integer.valueOf(bound)); //$NON-NLS-1$
    }

    public int getUpperBound() {
        return ((Integer)get("upperBound")).intValue(); //$NON-NLS-1$
    }

    public void setUpperBound(int bound) {
        set("upperBound", Integer.valueOf(bound)); //$NON-NLS-1$
    }

    public boolean isNavigable() {
        return ((Boolean)get("navigable")).booleanValue(); //$NON-NLS-1$
    }

    public void setNavigable(boolean navigable) {
        set("navigable", Boolean.valueOf(navigable)); //$NON-NLS-1$
    }

    public String getConstraint() {
        return (String)get("constraint"); //$NON-NLS-1$
    }

    public void setConstraint(String constraint) {
        set("constraint", constraint); //$NON-NLS-1$
    }
}

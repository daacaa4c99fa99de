package com.brabelia.metamodels.relationship;

/**
 * The relationship metamodel plug-in: gives the manager of the built-in relationship types.
 */
public class RelationshipMetamodelPlugin {

    private static final BuiltInRelationshipTypeManager MANAGER = new BuiltInRelationshipTypeManager();

    public static BuiltInRelationshipTypeManager getBuiltInRelationshipTypeManager() {
        return MANAGER;
    }

    /**
     * Finds the built-in relationship types (e.g. "Any", "Manifestation") by name. The bridge ships
     * no model of built-in relationship types, so none is found and callers create the types they
     * need in their own models.
     */
    public static class BuiltInRelationshipTypeManager {

        /**
         * @return the built-in type of the name, or null if there is none
         */
        public RelationshipType getBuiltInRelationshipType(String name) {
            return null;
        }
    }
}

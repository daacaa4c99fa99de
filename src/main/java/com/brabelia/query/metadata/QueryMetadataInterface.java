package com.brabelia.query.metadata;

import java.util.Collection;
import java.util.List;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.query.plan.model.VirtualPlan;

/**
 * The metadata that the query engine reads: groups, elements, models and their properties, by
 * the metadata ids that the resolver sets on symbols.
 */
public interface QueryMetadataInterface {

    /** Model support: the model's source takes the commands planned for it. */
    int MODEL_SUPPORTS_QUERY = 3;
    /** Model support: a join is raised to the source only with one group referenced above it. */
    int MODEL_DEPENDENT_JOIN = 10;
    /** Model support: joins are raised to the source only along its keys. */
    int MODEL_KEY_JOINS_ONLY = 11;
    /** Model support: key joins may be pushed to the source. */
    int MODEL_SUPPORTS_KEY_JOIN = 12;

    /** Element support: the element is selectable (it is part of <code>SELECT *</code>). */
    int ELEMENT_SELECTABLE = 0;
    /** Element support: the element may be compared in criteria. */
    int ELEMENT_SEARCHABLE = 1;
    /** Element support: the element is not nullable. */
    int ELEMENT_NOT_NULL = 2;

    /** The id of the group with this (full or unique partial) name. */
    Object getGroupID(String groupName) throws QueryMetadataException, BrabeLiaComponentException;

    /** The id of the element with this full name (group name, '.', short name). */
    Object getElementID(String elementName) throws QueryMetadataException, BrabeLiaComponentException;

    /** The full name of a model, group, element or key. */
    String getFullName(Object metadataID) throws QueryMetadataException, BrabeLiaComponentException;

    /** The last part of a full element name. */
    String getShortElementName(String fullElementName) throws QueryMetadataException, BrabeLiaComponentException;

    /** The full name of an element of the named group. */
    String getFullElementName(String groupName, String shortElementName) throws QueryMetadataException, BrabeLiaComponentException;

    /** The ids of the elements of a group, in their order. */
    List getElementIDsInGroupID(Object groupID) throws QueryMetadataException, BrabeLiaComponentException;

    Object getGroupIDForElementID(Object elementID) throws QueryMetadataException, BrabeLiaComponentException;

    /** The engine's type name of the element (see DataTypeManager.DefaultDataTypes). */
    String getElementType(Object elementID) throws QueryMetadataException, BrabeLiaComponentException;

    boolean elementSupports(Object elementID, int support) throws QueryMetadataException, BrabeLiaComponentException;

    Object getModelID(Object groupOrElementID) throws QueryMetadataException, BrabeLiaComponentException;

    boolean isVirtualModel(Object modelID) throws QueryMetadataException, BrabeLiaComponentException;

    boolean modelSupports(Object modelID, int support) throws QueryMetadataException, BrabeLiaComponentException;

    /** True for a view (a group of a virtual model). */
    boolean isVirtualGroup(Object groupID) throws QueryMetadataException, BrabeLiaComponentException;

    /** True for a temporary group (temp table, cursor, FROM subquery). */
    boolean isTemporaryGroup(Object groupID) throws QueryMetadataException, BrabeLiaComponentException;

    /** The query that defines a view. */
    VirtualPlan getVirtualPlan(Object groupID) throws QueryMetadataException, BrabeLiaComponentException;

    /** The update procedures of a view, or null when the view has none. */
    String getInsertPlan(Object groupID) throws QueryMetadataException, BrabeLiaComponentException;

    String getUpdatePlan(Object groupID) throws QueryMetadataException, BrabeLiaComponentException;

    String getDeletePlan(Object groupID) throws QueryMetadataException, BrabeLiaComponentException;

    /** True when the view is materialized into a table. */
    boolean hasMaterialization(Object groupID) throws QueryMetadataException, BrabeLiaComponentException;

    /** The id of the table that holds the view's rows, or null. */
    Object getMaterialization(Object groupID) throws QueryMetadataException, BrabeLiaComponentException;

    /** The id of the staging table that the materialization is loaded through, or null. */
    Object getMaterializationStage(Object groupID) throws QueryMetadataException, BrabeLiaComponentException;

    /** The ids of the primary and unique keys of a group. */
    Collection getUniqueKeysInGroup(Object groupID) throws QueryMetadataException, BrabeLiaComponentException;

    Collection getForeignKeysInGroup(Object groupID) throws QueryMetadataException, BrabeLiaComponentException;

    /** The id of the primary or unique key that the foreign key refers to. */
    Object getPrimaryKeyIDForForeignKeyID(Object foreignKeyID) throws QueryMetadataException, BrabeLiaComponentException;

    Collection getIndexesInGroup(Object groupID) throws QueryMetadataException, BrabeLiaComponentException;

    /** The ids of the elements of a key. */
    Collection getElementIDsInKey(Object keyID) throws QueryMetadataException, BrabeLiaComponentException;

    Collection getElementIDsInIndex(Object indexID) throws QueryMetadataException, BrabeLiaComponentException;

    /**
     * True when the element is an input parameter of a procedure.
     */
    boolean isProcedureInputElement(Object elementID) throws QueryMetadataException, BrabeLiaComponentException;
}

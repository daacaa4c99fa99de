/*
 * Answers metadata queries for a command whose temporary groups sit in a store, and passes
 * everything else to the wrapped metadata. Name lookups try the store first, so a temporary group
 * hides a real group of the same name. Id-based methods first test for a TempMetadataID and answer
 * those from the id itself or with fixed values: no model, no plans, no materialization, no keys
 * or indexes. The store is read on every call, so groups added to it after construction are seen
 * at once.
 */
package com.brabelia.query.metadata;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.query.plan.model.VirtualPlan;

/**
 * Metadata that lays the temporary groups of a {@link TempMetadataStore} over other metadata: a
 * name or id of a temporary group is answered from the store, anything else by the metadata below.
 */
public class TempMetadataAdapter implements QueryMetadataInterface {

    /**
     * Receives every non-temporary id and every name the store does not hold.
     */
    private QueryMetadataInterface metadata;
    /**
     * Not copied: lookups read its current map.
     */
    private TempMetadataStore store;

    public TempMetadataAdapter(QueryMetadataInterface metadata, TempMetadataStore store) {
        this.metadata = metadata;
        this.store = store;
    }

    /** @return the store of the temporary groups */
    public TempMetadataStore getMetadataStore() {
        return this.store;
    }

    public QueryMetadataInterface getMetadata() {
        return this.metadata;
    }

    /**
     * The store ignores letter case, so 'temp1' and 'TEMP1' give the same id; only a miss reaches
     * the metadata below, whose own not-found handling then applies.
     */
    public Object getGroupID(String groupName) throws QueryMetadataException, BrabeLiaComponentException {
        Object id = store.getTempGroupID(groupName);
        return id != null ? id : metadata.getGroupID(groupName);
    }

    /**
     * The store splits at the last '.', so 'T1.col' is element col of temp group T1; an unknown
     * group or short name falls through.
     */
    public Object getElementID(String elementName) throws QueryMetadataException, BrabeLiaComponentException {
        Object id = store.getTempElementID(elementName);
        return id != null ? id : metadata.getElementID(elementName);
    }

    public String getFullName(Object metadataID) throws QueryMetadataException, BrabeLiaComponentException {
        // A temp id carries its full name, so the metadata below never sees it.
        return metadataID instanceof TempMetadataID ? ((TempMetadataID)metadataID).getName() : metadata.getFullName(metadataID);
    }

    public String getShortElementName(String fullElementName) throws QueryMetadataException, BrabeLiaComponentException {
        return metadata.getShortElementName(fullElementName);
    }

    public String getFullElementName(String groupName, String shortElementName) throws QueryMetadataException, BrabeLiaComponentException {
        return metadata.getFullElementName(groupName, shortElementName);
    }

    public List getElementIDsInGroupID(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        // A temp group id holds its element ids; a temp element id has none and yields null.
        return groupID instanceof TempMetadataID ? ((TempMetadataID)groupID).getElements() : metadata.getElementIDsInGroupID(groupID);
    }

    public Object getGroupIDForElementID(Object elementID) throws QueryMetadataException, BrabeLiaComponentException {
        if (elementID instanceof TempMetadataID) {
            // Temp element names are group name, '.', short name, so cutting at the last dot finds
            // the group: 'X.Y.col' gives 'X.Y'.
            String name = ((TempMetadataID)elementID).getName();
            return store.getTempGroupID(name.substring(0, name.lastIndexOf('.')));
        }
        return metadata.getGroupIDForElementID(elementID);
    }

    public String getElementType(Object elementID) throws QueryMetadataException, BrabeLiaComponentException {
        if (elementID instanceof TempMetadataID) {
            // A null type, as from a symbol with no type, reports the NULL type name rather than
            // mapping a class.
            Class type = ((TempMetadataID)elementID).getType();
            return type == null ? DataTypeManager.DefaultDataTypes.NULL : DataTypeManager.getDataTypeName(type);
        }
        return metadata.getElementType(elementID);
    }

    public boolean elementSupports(Object elementID, int support) throws QueryMetadataException, BrabeLiaComponentException {
        // Temp elements count as nullable: only ELEMENT_NOT_NULL is false, and every other support
        // code, defined or not, is true.
        return elementID instanceof TempMetadataID ? support != ELEMENT_NOT_NULL : metadata.elementSupports(elementID, support);
    }

    public Object getModelID(Object groupOrElementID) throws QueryMetadataException, BrabeLiaComponentException {
        // Temp groups and elements belong to no model; the null returned here is what
        // isVirtualModel and modelSupports turn into false.
        return groupOrElementID instanceof TempMetadataID ? null : metadata.getModelID(groupOrElementID);
    }

    public boolean isVirtualModel(Object modelID) throws QueryMetadataException, BrabeLiaComponentException {
        // The null check keeps a temp group's null model id from reaching the metadata below.
        return modelID != null && metadata.isVirtualModel(modelID);
    }

    public boolean modelSupports(Object modelID, int support) throws QueryMetadataException, BrabeLiaComponentException {
        return modelID != null && metadata.modelSupports(modelID, support);
    }

    public boolean isVirtualGroup(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return !(groupID instanceof TempMetadataID) && metadata.isVirtualGroup(groupID);
    }

    public boolean isTemporaryGroup(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        // Any temp id is temporary; other ids still ask the metadata below, which may have
        // temporary groups of its own.
        return groupID instanceof TempMetadataID || metadata.isTemporaryGroup(groupID);
    }

    public VirtualPlan getVirtualPlan(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        // Temp groups have no defining query and, below, no update procedures or materialization.
        return groupID instanceof TempMetadataID ? null : metadata.getVirtualPlan(groupID);
    }

    public String getInsertPlan(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return groupID instanceof TempMetadataID ? null : metadata.getInsertPlan(groupID);
    }

    public String getUpdatePlan(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return groupID instanceof TempMetadataID ? null : metadata.getUpdatePlan(groupID);
    }

    public String getDeletePlan(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return groupID instanceof TempMetadataID ? null : metadata.getDeletePlan(groupID);
    }

    public boolean hasMaterialization(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return !(groupID instanceof TempMetadataID) && metadata.hasMaterialization(groupID);
    }

    public Object getMaterialization(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return groupID instanceof TempMetadataID ? null : metadata.getMaterialization(groupID);
    }

    public Object getMaterializationStage(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return groupID instanceof TempMetadataID ? null : metadata.getMaterializationStage(groupID);
    }

    public Collection getUniqueKeysInGroup(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        // The shared immutable empty list: callers must copy before adding.
        return groupID instanceof TempMetadataID ? Collections.EMPTY_LIST : metadata.getUniqueKeysInGroup(groupID);
    }

    public Collection getForeignKeysInGroup(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return groupID instanceof TempMetadataID ? Collections.EMPTY_LIST : metadata.getForeignKeysInGroup(groupID);
    }

    public Object getPrimaryKeyIDForForeignKeyID(Object foreignKeyID) throws QueryMetadataException, BrabeLiaComponentException {
        // Delegated without a temp test, since temp groups report no keys to ask about.
        return metadata.getPrimaryKeyIDForForeignKeyID(foreignKeyID);
    }

    public Collection getIndexesInGroup(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return groupID instanceof TempMetadataID ? Collections.EMPTY_LIST : metadata.getIndexesInGroup(groupID);
    }

    public Collection getElementIDsInKey(Object keyID) throws QueryMetadataException, BrabeLiaComponentException {
        return metadata.getElementIDsInKey(keyID);
    }

    public Collection getElementIDsInIndex(Object indexID) throws QueryMetadataException, BrabeLiaComponentException {
        return metadata.getElementIDsInIndex(indexID);
    }

    public boolean isProcedureInputElement(Object elementID) throws QueryMetadataException, BrabeLiaComponentException {
        // Temp elements are never procedure inputs.
        return !(elementID instanceof TempMetadataID) && metadata.isProcedureInputElement(elementID);
    }
}

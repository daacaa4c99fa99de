package com.brabelia.query.relate;

import com.brabelia.query.mapping.tree.QueryNode;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.metadata.TempMetadataAdapter;
import com.brabelia.query.metadata.TempMetadataStore;
import com.brabelia.query.sql.lang.QueryCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * What the planning of an XML document query works on: the metadata, the groups it adds (temp
 * metadata), the document's mapping tree, the command of each mapping class and the relate calls.
 */
public class PlanningContext {

    /** the VDB's metadata, without the temp groups */
    QueryMetadataInterface metadata;
    /** the groups added by the planning (upper-case name -> TempMetadataID) */
    Map tempMetadata = new HashMap();
    QueryNode root;
    /** group name -> HintNode of the query's option, or null */
    Map optionMap;
    Collection relateInfos;
    /** the document's name, the prefix of the document's element names in the query */
    private final String documentName;
    /** mapping class (upper case) -> command */
    private final Map commands = new HashMap();

    public PlanningContext(QueryMetadataInterface metadata, QueryNode root, String documentName) {
        this.metadata = metadata;
        this.root = root;
        this.documentName = documentName;
    }

    public String getDocumentName() {
        return documentName;
    }

    public QueryNode getRoot() {
        return root;
    }

    public void addRelateInfo(PlanNode info) {
        if (relateInfos == null) {
            relateInfos = new ArrayList();
        }
        relateInfos.add(info);
    }

    public boolean hasRelateInfo() {
        return relateInfos != null && !relateInfos.isEmpty();
    }

    public QueryCommand getCommand(String group) {
        return (QueryCommand)commands.get(group.toUpperCase());
    }

    public void putCommand(String group, QueryCommand command) {
        commands.put(group.toUpperCase(), command);
    }

    /** @return the metadata with the groups that the planning added */
    public QueryMetadataInterface getMetadata() {
        return new TempMetadataAdapter(metadata, new TempMetadataStore(tempMetadata));
    }
}

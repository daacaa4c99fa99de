package com.brabelia.query.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.Catalog;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.ForeignKey;
import com.brabelia.metamodels.relational.Index;
import com.brabelia.metamodels.relational.NullableType;
import com.brabelia.metamodels.relational.RelationalEntity;
import com.brabelia.metamodels.relational.Schema;
import com.brabelia.metamodels.relational.Table;
import com.brabelia.metamodels.relational.View;
import com.brabelia.metamodels.relational.impl.RelationalPackageImpl;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.query.QueryPlugin;
import com.brabelia.query.plan.model.VirtualPlan;

/**
 * The metadata of a VDB, read from its models (one relational model per source): the model is a
 * physical or a virtual one (the "modelType" of its annotation of the relational metamodel); its
 * tables (views in a virtual model) are the groups, named <code>Source[.Schema|.Catalog].Table</code>,
 * their columns the elements. The ids are the model objects themselves; a model's id is its
 * resource.
 */
public class VDBMetadata implements QueryMetadataInterface {

    /** The model annotation's key of the model type, and its value for a virtual model. */
    public static final String MODEL_TYPE = "modelType"; //$NON-NLS-1$
    public static final String VIRTUAL = "VIRTUAL"; //$NON-NLS-1$
    /** The model annotation's keys of the model's supports (value "true" or "false"). */
    public static final String SUPPORTS_QUERY = "supportsQuery"; //$NON-NLS-1$
    public static final String DEPENDENT_JOIN = "dependentJoin"; //$NON-NLS-1$
    public static final String KEY_JOINS_ONLY = "keyJoinsOnly"; //$NON-NLS-1$
    public static final String SUPPORTS_KEY_JOIN = "supportsKeyJoin"; //$NON-NLS-1$

    /** Native (JDBC) type names and the engine's type names they map to. */
    private static final String[][] TYPE_NAMES = {
        {"VARCHAR", "string"}, {"CHARACTER VARYING", "string"}, {"VARCHAR_IGNORECASE", "string"}, {"LONGVARCHAR", "string"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
        {"NVARCHAR", "string"}, {"TEXT", "string"}, {"CHAR", "char"}, {"CHARACTER", "char"}, {"NCHAR", "char"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
        {"BIT", "boolean"}, {"BOOL", "boolean"}, {"TINYINT", "byte"}, {"SMALLINT", "short"}, {"INT", "integer"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
        {"INT4", "integer"}, {"BIGINT", "long"}, {"INT8", "long"}, {"REAL", "float"}, {"DOUBLE PRECISION", "double"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
        {"DECIMAL", "bigdecimal"}, {"NUMERIC", "bigdecimal"}, {"DECFLOAT", "bigdecimal"}, {"NUMBER", "bigdecimal"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
        {"DATETIME", "timestamp"}, {"TIMESTAMP WITH TIME ZONE", "timestamp"}, {"CHARACTER LARGE OBJECT", "clob"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        {"BINARY LARGE OBJECT", "blob"}, {"BOOLEAN", "boolean"}, {"INTEGER", "integer"}, {"FLOAT", "double"}, {"BINARY VARYING", "blob"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
        // PostgreSQL's names
        {"INT2", "short"}, {"FLOAT4", "float"}, {"FLOAT8", "double"}, {"BPCHAR", "char"}, {"SERIAL", "integer"}, {"BIGSERIAL", "long"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
        // MariaDB's names (an unsigned number takes the next wider type)
        {"MEDIUMINT", "integer"}, {"TINYINT UNSIGNED", "short"}, {"SMALLINT UNSIGNED", "integer"}, {"MEDIUMINT UNSIGNED", "integer"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
        {"INT UNSIGNED", "long"}, {"BIGINT UNSIGNED", "biginteger"}, {"TINYTEXT", "string"}, {"MEDIUMTEXT", "string"}, {"LONGTEXT", "string"}, {"ENUM", "string"} //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
    };

    private final Map groups = new HashMap();
    private final Map elements = new HashMap();
    private final Map names = new HashMap();
    private final Map models = new HashMap();
    private final Map keys = new HashMap();

    /**
     * @param resources the VDB's models ({@link EmfResource}s named <code>&lt;source&gt;.xmi</code>)
     */
    public VDBMetadata(Collection resources) {
        for (Iterator i = resources.iterator(); i.hasNext();) {
            EmfResource resource = (EmfResource)i.next();
            String source = resource.getURI().trimFileExtension().lastSegment();
            names.put(resource, source);
            for (Iterator j = resource.getContents().iterator(); j.hasNext();) {
                Object root = j.next();
                if (root instanceof Schema) {
                    addTables(resource, source + '.' + ((Schema)root).getName(), ((Schema)root).getTables());
                } else if (root instanceof Catalog) {
                    Catalog catalog = (Catalog)root;
                    addTables(resource, source + '.' + catalog.getName(), catalog.getTables());
                    for (Iterator k = catalog.getSchemas().iterator(); k.hasNext();) {
                        Schema schema = (Schema)k.next();
                        addTables(resource, source + '.' + schema.getName(), schema.getTables());
                    }
                } else if (root instanceof Table) {
                    addTables(resource, source, Collections.singletonList(root));
                }
            }
        }
    }

    private void addTables(EmfResource model, String prefix, List tables) {
        for (Iterator i = tables.iterator(); i.hasNext();) {
            Table table = (Table)i.next();
            String name = prefix + '.' + table.getName();
            groups.put(name.toUpperCase(), table);
            names.put(table, name);
            models.put(table, model);
            for (Iterator j = table.getColumns().iterator(); j.hasNext();) {
                Column column = (Column)j.next();
                String columnName = name + '.' + column.getName();
                elements.put(columnName.toUpperCase(), column);
                names.put(column, columnName);
            }
            if (table instanceof BaseTable) {
                BaseTable base = (BaseTable)table;
                addKey(base.getPrimaryKey(), name);
                for (Iterator j = base.getUniqueConstraints().iterator(); j.hasNext();) {
                    addKey((RelationalEntity)j.next(), name);
                }
                for (Iterator j = base.getForeignKeys().iterator(); j.hasNext();) {
                    addKey((RelationalEntity)j.next(), name);
                }
            }
        }
    }

    private void addKey(RelationalEntity key, String groupName) {
        if (key != null) {
            names.put(key, groupName + '.' + key.getName());
        }
    }

    /** @return the engine's type name of a native (JDBC) type name, or of an engine's type name */
    public static String getEngineTypeName(String nativeType) {
        if (nativeType == null) {
            return DataTypeManager.DefaultDataTypes.OBJECT;
        }
        if (DataTypeManager.getDataTypeClass(nativeType.toLowerCase()) != null) {
            return nativeType.toLowerCase();
        }
        String name = nativeType.toUpperCase();
        int paren = name.indexOf('(');
        if (paren > 0) {
            name = name.substring(0, paren).trim();
        }
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i][0].equals(name)) {
                return TYPE_NAMES[i][1];
            }
        }
        return name.startsWith("TIMESTAMP") ? DataTypeManager.DefaultDataTypes.TIMESTAMP //$NON-NLS-1$
             : name.startsWith("TIME") ? DataTypeManager.DefaultDataTypes.TIME //$NON-NLS-1$
             : name.equals("DATE") ? DataTypeManager.DefaultDataTypes.DATE //$NON-NLS-1$
             : name.endsWith("BLOB") || name.endsWith("BINARY") ? DataTypeManager.DefaultDataTypes.BLOB //$NON-NLS-1$ //$NON-NLS-2$
             : name.endsWith("CLOB") ? DataTypeManager.DefaultDataTypes.CLOB //$NON-NLS-1$
             : DataTypeManager.DefaultDataTypes.OBJECT;
    }

    private QueryMetadataException notFound(Object name) {
        return new QueryMetadataException(QueryPlugin.Util.getString("VDBMetadata.not_found", name)); //$NON-NLS-1$
    }

    private Object check(Object id, Object name) throws QueryMetadataException {
        if (id == null) {
            throw notFound(name);
        }
        return id;
    }

    /**
     * A name that is no group's full name may be the end of one full name (after a '.').
     */
    public Object getGroupID(String groupName) throws QueryMetadataException, BrabeLiaComponentException {
        String key = groupName.toUpperCase();
        Object id = groups.get(key);
        if (id == null) {
            for (Iterator i = groups.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                if (((String)entry.getKey()).endsWith('.' + key)) {
                    if (id != null) {
                        throw new QueryMetadataException("VDBMetadata.ambiguous", QueryPlugin.Util.getString("VDBMetadata.ambiguous", groupName)); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    id = entry.getValue();
                }
            }
        }
        return check(id, groupName);
    }

    public Object getElementID(String elementName) throws QueryMetadataException, BrabeLiaComponentException {
        return check(elements.get(elementName.toUpperCase()), elementName);
    }

    public String getFullName(Object metadataID) throws QueryMetadataException, BrabeLiaComponentException {
        return (String)check(names.get(metadataID), metadataID);
    }

    public String getShortElementName(String fullElementName) throws QueryMetadataException, BrabeLiaComponentException {
        return fullElementName.substring(fullElementName.lastIndexOf('.') + 1);
    }

    public String getFullElementName(String groupName, String shortElementName) throws QueryMetadataException, BrabeLiaComponentException {
        return groupName + '.' + shortElementName;
    }

    public List getElementIDsInGroupID(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return new ArrayList(((Table)groupID).getColumns());
    }

    public Object getGroupIDForElementID(Object elementID) throws QueryMetadataException, BrabeLiaComponentException {
        return ((Column)elementID).getOwner();
    }

    /**
     * The type of the column's native type name, or else of its datatype's name (a simple type of
     * a datatype model, such as the bridge import sets).
     */
    public String getElementType(Object elementID) throws QueryMetadataException, BrabeLiaComponentException {
        Column column = (Column)elementID;
        String typeName = column.getNativeType();
        if (typeName == null && column.getType() != null) {
            EStructuralFeature name = column.getType().eClass().getEStructuralFeature("name"); //$NON-NLS-1$
            typeName = name == null ? null : (String)column.getType().eGet(name);
        }
        String type = getEngineTypeName(typeName);
        // a CHAR(n) of more than one character holds text
        return column.getLength() > 1 && type.equals(DataTypeManager.DefaultDataTypes.CHAR) ? DataTypeManager.DefaultDataTypes.STRING : type;
    }

    public boolean elementSupports(Object elementID, int support) throws QueryMetadataException, BrabeLiaComponentException {
        if (support == ELEMENT_NOT_NULL) {
            return ((Column)elementID).getNullable() == NullableType.NO_NULLS_LITERAL;
        }
        return support == ELEMENT_SELECTABLE || support == ELEMENT_SEARCHABLE;
    }

    public Object getModelID(Object groupOrElementID) throws QueryMetadataException, BrabeLiaComponentException {
        Object group = groupOrElementID instanceof Column ? ((Column)groupOrElementID).getOwner() : groupOrElementID;
        return check(models.get(group), groupOrElementID);
    }

    private String getModelProperty(Object modelID, String key) {
        EAnnotation annotation = ((EmfResource)modelID).getAnnotation(RelationalPackageImpl.eNS_URI, false);
        return annotation == null ? null : (String)annotation.getDetails().get(key);
    }

    public boolean isVirtualModel(Object modelID) throws QueryMetadataException, BrabeLiaComponentException {
        return VIRTUAL.equals(getModelProperty(modelID, MODEL_TYPE));
    }

    /**
     * A physical model supports the query unless its annotation says otherwise; the other supports
     * only when it says so.
     */
    public boolean modelSupports(Object modelID, int support) throws QueryMetadataException, BrabeLiaComponentException {
        switch (support) {
            case MODEL_SUPPORTS_QUERY:
                return !isVirtualModel(modelID) && !"false".equals(getModelProperty(modelID, SUPPORTS_QUERY)); //$NON-NLS-1$
            case MODEL_DEPENDENT_JOIN:
                return "true".equals(getModelProperty(modelID, DEPENDENT_JOIN)); //$NON-NLS-1$
            case MODEL_KEY_JOINS_ONLY:
                return "true".equals(getModelProperty(modelID, KEY_JOINS_ONLY)); //$NON-NLS-1$
            case MODEL_SUPPORTS_KEY_JOIN:
                return "true".equals(getModelProperty(modelID, SUPPORTS_KEY_JOIN)); //$NON-NLS-1$
            default:
                return false;
        }
    }

    public boolean isVirtualGroup(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return groupID instanceof View;
    }

    public boolean isTemporaryGroup(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return false;
    }

    public VirtualPlan getVirtualPlan(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        String sql = groupID instanceof View ? ((View)groupID).getSelectSql() : null;
        return sql == null ? null : new VirtualPlan(getFullName(groupID), sql);
    }

    public String getInsertPlan(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return groupID instanceof View ? ((View)groupID).getInsertSql() : null;
    }

    public String getUpdatePlan(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return groupID instanceof View ? ((View)groupID).getUpdateSql() : null;
    }

    public String getDeletePlan(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return groupID instanceof View ? ((View)groupID).getDeleteSql() : null;
    }

    public boolean hasMaterialization(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return groupID instanceof View && ((View)groupID).getMaterializedTable() != null;
    }

    public Object getMaterialization(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return hasMaterialization(groupID) ? getGroupID(((View)groupID).getMaterializedTable()) : null;
    }

    /** The relational model has no staging tables. */
    public Object getMaterializationStage(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return null;
    }

    public Collection getUniqueKeysInGroup(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        List result = new ArrayList();
        if (groupID instanceof BaseTable) {
            BaseTable table = (BaseTable)groupID;
            if (table.getPrimaryKey() != null) {
                result.add(table.getPrimaryKey());
            }
            result.addAll(table.getUniqueConstraints());
        }
        return result;
    }

    public Collection getForeignKeysInGroup(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        return groupID instanceof BaseTable ? new ArrayList(((BaseTable)groupID).getForeignKeys()) : Collections.EMPTY_LIST;
    }

    public Object getPrimaryKeyIDForForeignKeyID(Object foreignKeyID) throws QueryMetadataException, BrabeLiaComponentException {
        return ((ForeignKey)foreignKeyID).getUniqueKey();
    }

    /** The indexes of the group's schema or catalog that are on its columns. */
    public Collection getIndexesInGroup(Object groupID) throws QueryMetadataException, BrabeLiaComponentException {
        Table table = (Table)groupID;
        List indexes = table.getSchema() != null ? table.getSchema().getIndexes()
                     : table.getCatalog() != null ? table.getCatalog().getIndexes() : Collections.EMPTY_LIST;
        List result = new ArrayList();
        for (Iterator i = indexes.iterator(); i.hasNext();) {
            Index index = (Index)i.next();
            if (!index.getColumns().isEmpty() && table.getColumns().contains(index.getColumns().get(0))) {
                result.add(index);
            }
        }
        return result;
    }

    public Collection getElementIDsInKey(Object keyID) throws QueryMetadataException, BrabeLiaComponentException {
        return keyID instanceof ForeignKey ? ((ForeignKey)keyID).getColumns() : ((com.brabelia.metamodels.relational.UniqueKey)keyID).getColumns();
    }

    public Collection getElementIDsInIndex(Object indexID) throws QueryMetadataException, BrabeLiaComponentException {
        return ((Index)indexID).getColumns();
    }

    /** A relational model has no procedures. */
    public boolean isProcedureInputElement(Object elementID) throws QueryMetadataException, BrabeLiaComponentException {
        return false;
    }
}

/*
 * Builds a relational model from a live JDBC connection in three passes. The first pass, over
 * getTables, creates each matching table under a schema or catalog owner; the second adds columns
 * and primary keys; the third adds foreign keys and indexes. The tables map is filled by the first
 * pass, keyed by TableName, and is read by the third so that a foreign key can find the referred
 * table and its primary key. Foreign keys therefore come only after every primary key exists.
 * After a successful import, the options are written into an import annotation on the resource.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.Catalog;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.ForeignKey;
import com.brabelia.metamodels.relational.Index;
import com.brabelia.metamodels.relational.NullableType;
import com.brabelia.metamodels.relational.PrimaryKey;
import com.brabelia.metamodels.relational.RelationalEntity;
import com.brabelia.metamodels.relational.RelationalFactory;
import com.brabelia.metamodels.relational.Schema;
import com.brabelia.modeler.internal.core.resource.EmfResource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAnnotation;

/**
 * Imports the metadata of a JDBC source into its physical model: the tables (and views) with
 * their columns, primary keys, foreign keys and indexes, in schemas (or catalogs when the source
 * has no schemas). What the model held before is replaced. The include and exclude paths are
 * comma-separated patterns <code>schema.table</code> (or <code>table</code>), where <code>%</code>
 * matches any characters and <code>_</code> one character, in any letter case.
 */
public class ImportJdbcSourceCommand {

    /**
     * These are the types passed to getTables; a VIEW row is turned into a BaseTable just like a
     * plain table.
     */
    private static final String[] TABLE_TYPES = {"TABLE", "BASE TABLE", "VIEW"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    private static final RelationalFactory FACTORY = RelationalFactory.eINSTANCE;

    private final Properties options;
    private final MMShell shell;
    /**
     * Imported tables in the order getTables returned them, keyed by TableName; execute fills it
     * and importKeys reads it to resolve foreign key targets.
     */
    private final Map tables = new LinkedHashMap();

    /**
     * @param options the import options, keyed by the option names of {@link #getOptions()}
     */
    public ImportJdbcSourceCommand(Properties options, MMShell shell) {
        this.options = options;
        this.shell = shell;
    }

    /**
     * @return the option names and their descriptions
     */
    public static Map getOptions() {
        // A TreeMap, so the options come out sorted by name.
        Map options = new TreeMap();
        options.put(ImportCommand.PATH, DQPToolsPlugin.UTIL.getString("ImportJdbcSourceCommand.path.description")); //$NON-NLS-1$
        options.put(ImportCommand.EXCLUDE_PATH, DQPToolsPlugin.UTIL.getString("ImportJdbcSourceCommand.excludepath.description")); //$NON-NLS-1$
        return options;
    }

    /**
     * Reads the source's metadata into its model (unsaved), and keeps the options in the model for
     * a later refresh.
     * @return true on success; false after printing the error
     */
    public boolean execute(String source, EmfResource resource, VDBContext context) throws Exception {
        Properties props = context.getConnectionProperties(resource);
        String url = props.getProperty(VDBContext.URL);
        // Without a URL nothing is read and the model keeps its contents.
        if (url == null) {
            shell.printlnError(DQPToolsPlugin.UTIL.getString("ImportJdbcSourceCommand.no_url", source)); //$NON-NLS-1$
            return false;
        }
        // Driver and URL are taken out so that only the other entries reach DriverManager as
        // connection properties.
        String driver = (String)props.remove(VDBContext.DRIVER);
        props.remove(VDBContext.URL);
        // A null pattern means no filter: with no include path every table is kept, and with no
        // exclude path none is dropped.
        Pattern include = toPattern(options.getProperty(ImportCommand.PATH));
        Pattern exclude = toPattern(options.getProperty(ImportCommand.EXCLUDE_PATH));

        Connection conn = null;
        try {
            // The driver class is loaded only when one is named; otherwise DriverManager must find
            // a registered driver for the URL.
            if (driver != null) {
                Class.forName(driver);
            }
            conn = DriverManager.getConnection(url, props);
            DatabaseMetaData meta = conn.getMetaData();

            // replace what the model held, except its annotations
            EList contents = resource.getContents();
            // Walks backwards so that a removal doesn't shift the indexes still to visit;
            // annotations stay, including the import annotation written at the end.
            for (int i = contents.size(); --i >= 0;) {
                if (!(contents.get(i) instanceof EAnnotation)) {
                    contents.remove(i);
                }
            }
            // Owners by name, shared by every getOwnerTables call, so all tables of one schema or
            // catalog go into one owner element.
            Map owners = new TreeMap();
            // the catalog (database) that the URL names, where the source has one (MariaDB's driver reads null as all)
            ResultSet rs = meta.getTables(conn.getCatalog(), null, "%", TABLE_TYPES); //$NON-NLS-1$
            try {
                while (rs.next()) {
                    String catalog = rs.getString("TABLE_CAT"); //$NON-NLS-1$
                    String schema = rs.getString("TABLE_SCHEM"); //$NON-NLS-1$
                    String name = rs.getString("TABLE_NAME"); //$NON-NLS-1$
                    // Schema is preferred over catalog, e.g. schema HR, catalog null and table EMP
                    // give HR.EMP; with both null the path is the text null.EMP.
                    String path = (schema != null ? schema : catalog) + '.' + name;
                    // A table is kept when the include pattern matches its path or bare name and
                    // the exclude pattern matches neither, e.g. include hr.% keeps HR.EMP, but
                    // exclude emp drops it since case is ignored.
                    if ((include == null || include.matcher(path).matches() || include.matcher(name).matches())
                        && (exclude == null || !exclude.matcher(path).matches() && !exclude.matcher(name).matches())) {
                        BaseTable table = FACTORY.createBaseTable();
                        table.setName(name);
                        getOwnerTables(resource, owners, catalog, schema).add(table);
                        tables.put(new TableName(catalog, schema, name), table);
                    }
                }
            } finally {
                rs.close();
            }
            // Columns must exist before the primary key, since findColumn looks up key columns by
            // name in the table's column list.
            for (Iterator iter = tables.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry)iter.next();
                importColumns(meta, (TableName)entry.getKey(), (BaseTable)entry.getValue());
                importPrimaryKey(meta, (TableName)entry.getKey(), (BaseTable)entry.getValue());
            }
            // A separate pass after every primary key is set, so a foreign key to a table later in
            // the map still finds its referred key.
            for (Iterator iter = tables.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry)iter.next();
                importKeys(meta, (TableName)entry.getKey(), (BaseTable)entry.getValue());
            }
        } catch (SQLException err) {
            // An SQL error is printed and reported as false; if it comes after the clearing loop,
            // the model keeps only what was built so far.
            shell.printlnSQLException(err);
            return false;
        } finally {
            // conn is still null when the connect call failed; a ClassNotFoundException from the
            // driver lookup is not caught here and leaves execute.
            if (conn != null) {
                conn.close();
            }
        }
        // Reached only on success; the details are replaced by the options, so they hold just this
        // import's options.
        EAnnotation imported = resource.getAnnotation(VDBContext.IMPORT, true);
        imported.getDetails().clear();
        imported.getDetails().putAll((Map)options);
        return true;
    }

    /**
     * @return the list that holds the tables of the catalog and schema: those of a schema, else of
     * a catalog, else the model's contents
     */
    private EList getOwnerTables(EmfResource resource, Map owners, String catalog, String schema) {
        // Schema wins over catalog, as in the path built by execute; when the source reports
        // neither, tables go straight into the model's contents.
        String name = schema != null ? schema : catalog;
        if (name == null) {
            return resource.getContents();
        }
        RelationalEntity owner = (RelationalEntity)owners.get(name);
        if (owner == null) {
            // The owner's type follows which name was found: a schema name gives a Schema, and a
            // catalog-only name gives a Catalog.
            owner = schema != null ? (RelationalEntity)FACTORY.createSchema() : FACTORY.createCatalog();
            owner.setName(name);
            resource.getContents().add(owner);
            owners.put(name, owner);
        }
        return owner instanceof Schema ? ((Schema)owner).getTables() : ((Catalog)owner).getTables();
    }

    private void importColumns(DatabaseMetaData meta, TableName name, BaseTable table) throws SQLException {
        // The column pattern % asks for every column of the one table.
        ResultSet rs = meta.getColumns(name.catalog, name.schema, name.name, "%"); //$NON-NLS-1$
        try {
            while (rs.next()) {
                Column column = FACTORY.createColumn();
                column.setName(rs.getString("COLUMN_NAME")); //$NON-NLS-1$
                column.setNativeType(rs.getString("TYPE_NAME")); //$NON-NLS-1$
                int size = rs.getInt("COLUMN_SIZE"); //$NON-NLS-1$
                // Character and binary types take COLUMN_SIZE as length; every other type takes it
                // as precision, with DECIMAL_DIGITS as scale, e.g. DECIMAL(10,2) gives precision
                // 10 and scale 2. getInt reads a SQL null as 0.
                if (isSizedByLength(rs.getInt("DATA_TYPE"))) { //$NON-NLS-1$
                    column.setLength(size);
                } else {
                    column.setPrecision(size);
                    column.setScale(rs.getInt("DECIMAL_DIGITS")); //$NON-NLS-1$
                }
                column.setNullable(NullableType.get(rs.getInt("NULLABLE"))); //$NON-NLS-1$
                table.getColumns().add(column);
            }
        } finally {
            rs.close();
        }
    }

    /**
     * These types have a COLUMN_SIZE that JDBC gives as a length in characters or bytes rather
     * than as a count of digits.
     */
    private static boolean isSizedByLength(int type) {
        switch (type) {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB: case Types.BINARY: case Types.VARBINARY:
            case Types.LONGVARBINARY: case Types.BLOB:
                return true;
            default:
                return false;
        }
    }

    private void importPrimaryKey(DatabaseMetaData meta, TableName name, BaseTable table) throws SQLException {
        // primary key, its columns in key order
        ResultSet rs = meta.getPrimaryKeys(name.catalog, name.schema, name.name);
        try {
            // Keyed by KEY_SEQ, so the key's columns end in key order whatever the row order, e.g.
            // rows with KEY_SEQ 2 then 1 yield the columns in order 1, 2; keyName is taken from
            // the last row.
            Map columns = new TreeMap();
            String keyName = null;
            while (rs.next()) {
                keyName = rs.getString("PK_NAME"); //$NON-NLS-1$
                columns.put(Integer.valueOf(rs.getInt("KEY_SEQ")), findColumn(table, rs.getString("COLUMN_NAME"))); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // A table with no primary key rows gets no key.
            if (!columns.isEmpty()) {
                PrimaryKey key = FACTORY.createPrimaryKey();
                key.setName(keyName);
                key.getColumns().addAll(columns.values());
                table.setPrimaryKey(key);
            }
        } finally {
            rs.close();
        }
    }

    private void importKeys(DatabaseMetaData meta, TableName name, BaseTable table) throws SQLException {
        // foreign keys, each referring to the primary key of an imported table
        ResultSet rs = meta.getImportedKeys(name.catalog, name.schema, name.name);
        try {
            // Keys by FK_NAME: the rows of a multi-column key share a name, so the first row
            // creates the key and later rows only add columns.
            Map keys = new LinkedHashMap();
            while (rs.next()) {
                String fkName = rs.getString("FK_NAME"); //$NON-NLS-1$
                ForeignKey key = (ForeignKey)keys.get(fkName);
                if (key == null) {
                    key = FACTORY.createForeignKey();
                    key.setName(fkName);
                    // The referred table is looked up among imported tables only; a key to a table
                    // that was filtered out gets no unique key.
                    BaseTable referred = (BaseTable)tables.get(new TableName(rs.getString("PKTABLE_CAT"), //$NON-NLS-1$
                                                                             rs.getString("PKTABLE_SCHEM"), //$NON-NLS-1$
                                                                             rs.getString("PKTABLE_NAME"))); //$NON-NLS-1$
                    if (referred != null) {
                        key.setUniqueKey(referred.getPrimaryKey());
                    }
                    keys.put(fkName, key);
                    table.getForeignKeys().add(key);
                }
                key.getColumns().add(findColumn(table, rs.getString("FKCOLUMN_NAME"))); //$NON-NLS-1$
            }
        } finally {
            rs.close();
        }

        // indexes, owned by the table's schema or catalog
        rs = meta.getIndexInfo(name.catalog, name.schema, name.name, false, true);
        try {
            Map indexes = new LinkedHashMap();
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME"); //$NON-NLS-1$
                // Rows of type tableIndexStatistic describe the table rather than an index, and
                // rows with a null name are skipped too.
                if (indexName == null || rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic) { //$NON-NLS-1$
                    continue;
                }
                Index index = (Index)indexes.get(indexName);
                if (index == null) {
                    index = FACTORY.createIndex();
                    index.setName(indexName);
                    // Uniqueness is read from the first row of each index.
                    index.setUnique(!rs.getBoolean("NON_UNIQUE")); //$NON-NLS-1$
                    // The index is not added to the table's own lists; it is set on the table's
                    // schema or catalog, or left without an owner when the table sits directly in
                    // the model.
                    if (table.getSchema() != null) {
                        index.setSchema(table.getSchema());
                    } else if (table.getCatalog() != null) {
                        index.setCatalog(table.getCatalog());
                    }
                    indexes.put(indexName, index);
                }
                index.getColumns().add(findColumn(table, rs.getString("COLUMN_NAME"))); //$NON-NLS-1$
            }
        } finally {
            rs.close();
        }
    }

    /**
     * Exact, case-sensitive match on the name; returns null when no column has that name.
     */
    private static Column findColumn(BaseTable table, String name) {
        for (Iterator iter = table.getColumns().iterator(); iter.hasNext();) {
            Column column = (Column)iter.next();
            if (column.getName().equals(name)) {
                return column;
            }
        }
        return null;
    }

    /**
     * @return the pattern matching any of the path's comma-separated patterns, or null for no path
     */
    static Pattern toPattern(String path) {
        // A null or blank path gives null, which means no filter.
        if (path == null || path.trim().length() == 0) {
            return null;
        }
        StringBuffer regex = new StringBuffer();
        String[] patterns = path.split(","); //$NON-NLS-1$
        for (int i = 0; i < patterns.length; i++) {
            regex.append(i == 0 ? "" : "|"); //$NON-NLS-1$ //$NON-NLS-2$
            String pattern = patterns[i].trim();
            for (int j = 0; j < pattern.length(); j++) {
                char ch = pattern.charAt(j);
                // % becomes .*, _ becomes ., and every other character is quoted so it matches
                // literally; e.g. "hr.%, emp_" matches hr, a dot, then anything, or emp followed
                // by one character.
                regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch))); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        // Callers use matches(), so the whole path or name must match; CASE_INSENSITIVE makes
        // HR.EMP match hr.%.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * The catalog, schema and name of a table of the source.
     */
    private static class TableName {
        final String catalog;
        final String schema;
        final String name;

        TableName(String catalog, String schema, String name) {
            this.catalog = catalog;
            this.schema = schema;
            this.name = name;
        }

        /**
         * Equality and hash both go through the dotted string, so missing parts compare as the
         * text null, e.g. null.HR.EMP.
         */
        public boolean equals(Object obj) {
            return obj instanceof TableName && toString().equals(obj.toString());
        }

        public int hashCode() {
            return toString().hashCode();
        }

        public String toString() {
            return catalog + '.' + schema + '.' + name;
        }
    }
}

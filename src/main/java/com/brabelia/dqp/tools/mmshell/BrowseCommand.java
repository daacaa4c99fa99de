/*
 * Prints the tables of one source of the open VDB, or only the tables matching a given name. For
 * each table it shows every column's native type and size, then either a view's four SQL
 * statements or a base table's primary key, foreign keys and indexes. executeCommand finds the
 * source and the matching tables, browse prints one table, and names joins column names for keys
 * and indexes.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.ForeignKey;
import com.brabelia.metamodels.relational.Index;
import com.brabelia.metamodels.relational.NullableType;
import com.brabelia.metamodels.relational.Table;
import com.brabelia.metamodels.relational.View;
import com.brabelia.modeler.internal.core.resource.EmfResource;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Shows the tables of a source of the open VDB (or one of them) with their columns, keys and
 * indexes, and the SQL of its views.
 */
public class BrowseCommand extends VDBCommandImpl {

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(java.util.Iterator)
     */
    public boolean executeCommand(Iterator args) throws Exception {
        EmfResource resrc = findSource(args);
        if (resrc == null) {
            return true;
        }
        String source = getVDBContext().getSourceName(resrc);
        // The table name is optional; without it, every table of the source is printed.
        String tableName = args.hasNext() ? (String)args.next() : null;
        boolean found = false;
        for (Iterator iter = ListCommand.getTables(resrc).iterator(); iter.hasNext();) {
            Table table = (Table)iter.next();
            String fullName = ListCommand.getFullName(source, table);
            // A table matches by its simple name, or when its full name ends with the given dotted
            // suffix, ignoring case. If a full name were src.sch.orders, then orders, sch.orders
            // and src.sch.orders would all match, but rders would not, because a leading dot is
            // added to both sides.
            if (tableName == null || tableName.equalsIgnoreCase(table.getName()) || ('.' + fullName).toLowerCase().endsWith('.' + tableName.toLowerCase())) {
                browse(resrc, fullName, table);
                found = true;
            }
        }
        // A missing match is reported only when a name was given; a source with no tables prints
        // nothing at all.
        if (!found && tableName != null) {
            printlnError(getString("no_table", source, tableName)); //$NON-NLS-1$
        }
        return true;
    }

    private void browse(EmfResource resource, String fullName, Table table) {
        printlnVerbose(fullName);
        for (Iterator iter = table.getColumns().iterator(); iter.hasNext();) {
            Column column = (Column)iter.next();
            // Length wins over precision. Length 20 gives (20); with no length, precision 10 and
            // scale 2 give (10,2), and precision 10 with scale 0 gives (10). With neither, the
            // size is empty.
            String size = column.getLength() > 0 ? "(" + column.getLength() + ')' //$NON-NLS-1$
                          : column.getPrecision() > 0 ? "(" + column.getPrecision() + (column.getScale() > 0 ? "," + column.getScale() : "") + ')' : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            printlnVerbose(getString(column.getNullable() == NullableType.NO_NULLS_LITERAL ? "column_not_null" : "column", //$NON-NLS-1$ //$NON-NLS-2$
                                     column.getName(), column.getNativeType() + size));
        }
        if (table instanceof View) {
            View view = (View)table;
            printlnVerbose(getString("sql", "select", view.getSelectSql())); //$NON-NLS-1$ //$NON-NLS-2$
            printlnVerbose(getString("sql", "insert", view.getInsertSql())); //$NON-NLS-1$ //$NON-NLS-2$
            printlnVerbose(getString("sql", "update", view.getUpdateSql())); //$NON-NLS-1$ //$NON-NLS-2$
            printlnVerbose(getString("sql", "delete", view.getDeleteSql())); //$NON-NLS-1$ //$NON-NLS-2$
            // Views print no keys or indexes, so the method ends here. The cast below assumes that
            // any table that is not a view is a BaseTable.
            return;
        }
        BaseTable base = (BaseTable)table;
        if (base.getPrimaryKey() != null) {
            printlnVerbose(getString("primary_key", base.getPrimaryKey().getName(), names(base.getPrimaryKey().getColumns()))); //$NON-NLS-1$
        }
        for (Iterator iter = base.getForeignKeys().iterator(); iter.hasNext();) {
            ForeignKey key = (ForeignKey)iter.next();
            // The referred table is the container of the foreign key's unique key; without a
            // unique key it prints as ?.
            Table referred = key.getUniqueKey() == null ? null : (Table)key.getUniqueKey().eContainer();
            printlnVerbose(getString("foreign_key", key.getName(), names(key.getColumns()), //$NON-NLS-1$
                                     referred == null ? "?" : referred.getName())); //$NON-NLS-1$
        }
        // Indexes are found by scanning every object of the resource. An index is kept when its
        // first column belongs to this table, and an index with no columns is skipped.
        for (Iterator iter = EcoreUtil.getAllContents(resource, false); iter.hasNext();) {
            Object obj = iter.next();
            if (obj instanceof Index && !((Index)obj).getColumns().isEmpty()
                && ((Column)((Index)obj).getColumns().get(0)).getOwner() == table) {
                Index index = (Index)obj;
                printlnVerbose(getString(index.isUnique() ? "unique_index" : "index", index.getName(), names(index.getColumns()))); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    private static String names(List columns) {
        StringBuffer text = new StringBuffer();
        for (Iterator iter = columns.iterator(); iter.hasNext();) {
            Column column = (Column)iter.next();
            // Names are joined with a comma and a space; a null column prints as ?.
            text.append(text.length() == 0 ? "" : ", ").append(column == null ? "?" : column.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return text.toString();
    }
}

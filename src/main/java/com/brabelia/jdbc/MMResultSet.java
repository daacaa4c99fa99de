package com.brabelia.jdbc;

import com.brabelia.query.lob.ValueID;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * The rows of a result, read forward only. Shown to callers as a java.sql.ResultSet; its metadata
 * (ResultSetMetaData) is this object too. A LOB value comes as a Blob or Clob that streams it
 * from the server.
 */
public class MMResultSet {

    private final MMStatement statement;
    private final String[] columnNames;
    private final String[] dataTypes;
    private final List rows;
    private int row = -1;
    private boolean wasNull;
    private boolean closed;

    private MMResultSet(MMStatement statement, String[] columnNames, String[] dataTypes, List rows) {
        this.statement = statement;
        this.columnNames = columnNames;
        this.dataTypes = dataTypes;
        this.rows = rows;
    }

    /**
     * @param dataTypes the engine's type name of each column ("string", "clob", ...)
     * @param rows each row a List of the column values
     */
    static ResultSet newInstance(MMStatement statement, String[] columnNames, String[] dataTypes, List rows) {
        return (ResultSet)JDBCProxy.wrap(new MMResultSet(statement, columnNames, dataTypes, rows), new Class[] {ResultSet.class});
    }

    public boolean next() throws SQLException {
        checkOpen();
        if (row < rows.size()) {
            row++;
        }
        return row < rows.size();
    }

    public Object getObject(int column) throws SQLException {
        checkOpen();
        if (row < 0 || row >= rows.size()) {
            throw new SQLException(JDBCPlugin.Util.getString("MMResultSet.no_row")); //$NON-NLS-1$
        }
        if (column < 1 || column > columnNames.length) {
            throw new SQLException(JDBCPlugin.Util.getString("MMResultSet.no_column", Integer.valueOf(column))); //$NON-NLS-1$
        }
        Object value = ((List)rows.get(row)).get(column - 1);
        wasNull = value == null;
        if (value instanceof ValueID) {
            Class type = "clob".equals(dataTypes[column - 1]) ? Clob.class : Blob.class; //$NON-NLS-1$
            value = JDBCProxy.wrap(new MMLob(statement, (ValueID)value), new Class[] {type});
        }
        return value;
    }

    public Object getObject(String columnName) throws SQLException {
        return getObject(findColumn(columnName));
    }

    /**
     * The value as text; a CLOB gives its whole text.
     */
    public String getString(int column) throws SQLException {
        Object value = getObject(column);
        if (value instanceof Clob) {
            Clob clob = (Clob)value;
            return clob.getSubString(1, (int)clob.length());
        }
        return value == null ? null : value.toString();
    }

    public String getString(String columnName) throws SQLException {
        return getString(findColumn(columnName));
    }

    public int getInt(int column) throws SQLException {
        Object value = getObject(column);
        return value == null ? 0 : value instanceof Number ? ((Number)value).intValue() : Integer.parseInt(value.toString());
    }

    public int getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    public Blob getBlob(int column) throws SQLException {
        return (Blob)getObject(column);
    }

    public Clob getClob(int column) throws SQLException {
        return (Clob)getObject(column);
    }

    public boolean wasNull() {
        return wasNull;
    }

    public int findColumn(String columnName) throws SQLException {
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equalsIgnoreCase(columnName) || columnNames[i].toUpperCase().endsWith("." + columnName.toUpperCase())) { //$NON-NLS-1$
                return i + 1;
            }
        }
        throw new SQLException(JDBCPlugin.Util.getString("MMResultSet.no_column", columnName)); //$NON-NLS-1$
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public ResultSetMetaData getMetaData() {
        return (ResultSetMetaData)JDBCProxy.wrap(this, new Class[] {ResultSetMetaData.class});
    }

    /** ResultSetMetaData: the number of columns. */
    public int getColumnCount() {
        return columnNames.length;
    }

    /** ResultSetMetaData: the name of a column, without the group it comes from. */
    public String getColumnLabel(int column) {
        String name = getColumnName(column);
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** ResultSetMetaData: the name of a column as the server gives it. */
    public String getColumnName(int column) {
        return columnNames[column - 1];
    }

    /** ResultSetMetaData: the engine's type name of a column. */
    public String getColumnTypeName(int column) {
        return dataTypes[column - 1];
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException(JDBCPlugin.Util.getString("MMResultSet.closed")); //$NON-NLS-1$
        }
    }
}

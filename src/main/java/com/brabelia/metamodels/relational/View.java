package com.brabelia.metamodels.relational;

import org.eclipse.emf.ecore.EClass;

/**
 * A virtual table: its rows are those of its select SQL; its insert, update and delete SQL are the
 * procedures that carry out those statements against it.
 */
public class View extends Table {

    public View(EClass eClass) {
        super(eClass);
    }

    public String getSelectSql() {
        return (String)get("selectSql"); //$NON-NLS-1$
    }

    public void setSelectSql(String sql) {
        set("selectSql", sql); //$NON-NLS-1$
    }

    public String getInsertSql() {
        return (String)get("insertSql"); //$NON-NLS-1$
    }

    public void setInsertSql(String sql) {
        set("insertSql", sql); //$NON-NLS-1$
    }

    public String getUpdateSql() {
        return (String)get("updateSql"); //$NON-NLS-1$
    }

    public void setUpdateSql(String sql) {
        set("updateSql", sql); //$NON-NLS-1$
    }

    /** @return the full name of the physical table that holds the view's rows, or null if it is not materialized */
    public String getMaterializedTable() {
        return (String)get("materializedTable"); //$NON-NLS-1$
    }

    public void setMaterializedTable(String tableName) {
        set("materializedTable", tableName); //$NON-NLS-1$
    }

    public String getDeleteSql() {
        return (String)get("deleteSql"); //$NON-NLS-1$
    }

    public void setDeleteSql(String sql) {
        set("deleteSql", sql); //$NON-NLS-1$
    }
}

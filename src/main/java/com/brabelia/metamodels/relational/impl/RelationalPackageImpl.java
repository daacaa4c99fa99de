/*
 * Builds the relational metamodel in code inside the singleton's constructor. It declares the two
 * enumerations first, then the classes from RelationalEntity down with their attributes, and last
 * the references, pairing each owner's list with the child's back reference. The typed accessors
 * of the model classes read and write features by the names given here, so renaming a feature
 * string means changing it in both places.
 */
package com.brabelia.metamodels.relational.impl;

import com.brabelia.metamodels.core.impl.CodedPackageImpl;
import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.Catalog;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.ColumnSet;
import com.brabelia.metamodels.relational.ForeignKey;
import com.brabelia.metamodels.relational.Index;
import com.brabelia.metamodels.relational.MultiplicityKind;
import com.brabelia.metamodels.relational.NullableType;
import com.brabelia.metamodels.relational.PrimaryKey;
import com.brabelia.metamodels.relational.RelationalEntity;
import com.brabelia.metamodels.relational.RelationalFactory;
import com.brabelia.metamodels.relational.Schema;
import com.brabelia.metamodels.relational.Table;
import com.brabelia.metamodels.relational.UniqueConstraint;
import com.brabelia.metamodels.relational.UniqueKey;
import com.brabelia.metamodels.relational.View;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;

/**
 * The relational metamodel: its classes and features are built here in code. Creating the single
 * instance registers it in the global package registry under {@link #eNS_URI}, so model files of
 * this metamodel load wherever the class has been touched.
 */
public class RelationalPackageImpl extends CodedPackageImpl {

    public static final String eNAME = "relational"; //$NON-NLS-1$
    /**
     * Model files carry this namespace, and the registration described above uses it to find this
     * package when they load.
     */
    public static final String eNS_URI = "http://www.brabelia.com/metamodels/Relational"; //$NON-NLS-1$
    public static final String eNS_PREFIX = "relational"; //$NON-NLS-1$

    /**
     * RelationalFactory asks this instance for its EClasses, so creating the first relational
     * object forces the whole metamodel to be built.
     */
    public static final RelationalPackageImpl eINSTANCE = new RelationalPackageImpl();

    private RelationalPackageImpl() {
        super(eNAME, eNS_URI, eNS_PREFIX, RelationalFactory.eINSTANCE);

        // The enum types come first because the column's nullable attribute and the foreign key's
        // multiplicity attributes below use them as their types.
        EEnum nullable = eEnum(NullableType.class);
        EEnum multiplicity = eEnum(MultiplicityKind.class);

        // The flag is true exactly for the classes that are abstract in Java. The third argument
        // is the superclass EClass, so every supertype must be built before its subclasses. The
        // name attribute is declared once here and every class of the package inherits it.
        EClass entity = eClass(RelationalEntity.class, true, null);
        attribute(entity, "name", TYPES.getEString()); //$NON-NLS-1$
        EClass columnSet = eClass(ColumnSet.class, true, entity);
        EClass table = eClass(Table.class, true, columnSet);
        EClass baseTable = eClass(BaseTable.class, false, table);
        EClass view = eClass(View.class, false, table);
        attribute(view, "selectSql", TYPES.getEString()); //$NON-NLS-1$
        attribute(view, "insertSql", TYPES.getEString()); //$NON-NLS-1$
        attribute(view, "updateSql", TYPES.getEString()); //$NON-NLS-1$
        attribute(view, "deleteSql", TYPES.getEString()); //$NON-NLS-1$
        attribute(view, "materializedTable", TYPES.getEString()); //$NON-NLS-1$
        EClass column = eClass(Column.class, false, entity);
        attribute(column, "nativeType", TYPES.getEString()); //$NON-NLS-1$
        attribute(column, "length", TYPES.getEInt()); //$NON-NLS-1$
        attribute(column, "precision", TYPES.getEInt()); //$NON-NLS-1$
        attribute(column, "scale", TYPES.getEInt()); //$NON-NLS-1$
        // The default literal is NULLABLE, which is JDBC's columnNullable value 1 in NullableType,
        // so a column whose nullability was never set reads as nullable.
        attribute(column, "nullable", nullable).setDefaultValueLiteral(NullableType.NULLABLE_LITERAL.getLiteral()); //$NON-NLS-1$
        // Any EObject may serve as a column's type, which lets a datatype from another metamodel
        // fit here. Both flags are false, as for the other references that point at objects owned
        // elsewhere.
        reference(column, "type", TYPES.getEObject(), false, false); //$NON-NLS-1$
        EClass catalog = eClass(Catalog.class, false, entity);
        EClass schema = eClass(Schema.class, false, entity);
        EClass uniqueKey = eClass(UniqueKey.class, true, entity);
        EClass primaryKey = eClass(PrimaryKey.class, false, uniqueKey);
        EClass uniqueConstraint = eClass(UniqueConstraint.class, false, uniqueKey);
        EClass foreignKey = eClass(ForeignKey.class, false, entity);
        attribute(foreignKey, "foreignKeyMultiplicity", multiplicity); //$NON-NLS-1$
        attribute(foreignKey, "primaryKeyMultiplicity", multiplicity); //$NON-NLS-1$
        EClass index = eClass(Index.class, false, entity);
        attribute(index, "unique", TYPES.getEBoolean()); //$NON-NLS-1$

        // In each pair the first flag is true on the list side, matching getters that return
        // EList. The second flag is true only on the owning side. The back reference is single and
        // not owning.
        opposites(reference(columnSet, "columns", column, true, true), //$NON-NLS-1$
                  reference(column, "owner", columnSet, false, false)); //$NON-NLS-1$
        opposites(reference(catalog, "schemas", schema, true, true), //$NON-NLS-1$
                  reference(schema, "catalog", catalog, false, false)); //$NON-NLS-1$
        // A table has a catalog back reference and a schema back reference, one for each possible
        // owner. Table.getSourceName uses the schema when it is set and falls back to the catalog.
        opposites(reference(catalog, "tables", table, true, true), //$NON-NLS-1$
                  reference(table, "catalog", catalog, false, false)); //$NON-NLS-1$
        opposites(reference(schema, "tables", table, true, true), //$NON-NLS-1$
                  reference(table, "schema", schema, false, false)); //$NON-NLS-1$
        opposites(reference(catalog, "indexes", index, true, true), //$NON-NLS-1$
                  reference(index, "catalog", catalog, false, false)); //$NON-NLS-1$
        opposites(reference(schema, "indexes", index, true, true), //$NON-NLS-1$
                  reference(index, "schema", schema, false, false)); //$NON-NLS-1$
        // The primary key is single but owned, and the unique constraints are an owned list.
        // Neither has a back reference, so a unique key cannot reach its table, unlike a foreign
        // key.
        reference(baseTable, "primaryKey", primaryKey, false, true); //$NON-NLS-1$
        reference(baseTable, "uniqueConstraints", uniqueConstraint, true, true); //$NON-NLS-1$
        opposites(reference(baseTable, "foreignKeys", foreignKey, true, true), //$NON-NLS-1$
                  reference(foreignKey, "table", baseTable, false, false)); //$NON-NLS-1$
        // Key, foreign key and index columns only point at columns owned by a column set, hence
        // the cleared second flag. A foreign key's uniqueKey likewise points at a key owned by a
        // base table.
        reference(uniqueKey, "columns", column, true, false); //$NON-NLS-1$
        reference(foreignKey, "columns", column, true, false); //$NON-NLS-1$
        reference(foreignKey, "uniqueKey", uniqueKey, false, false); //$NON-NLS-1$
        reference(index, "columns", column, true, false); //$NON-NLS-1$
    }
}

/*
 * Creates relational model objects. Each create method passes its Java class to the private
 * helper, which asks the package singleton for the matching EClass and hands it to the inherited
 * create. The result is then cast to the typed class. Only the concrete classes get a method;
 * RelationalEntity, ColumnSet, Table and UniqueKey have none.
 */
package com.brabelia.metamodels.relational;

import com.brabelia.metamodels.core.impl.CodedFactoryImpl;
import com.brabelia.metamodels.relational.impl.RelationalPackageImpl;

import org.eclipse.emf.ecore.EObject;

/**
 * Creates the objects of the relational metamodel, as typed instances of its classes.
 */
public class RelationalFactory extends CodedFactoryImpl {

    /**
     * The package constructor receives this instance, so both singletons refer to each other.
     */
    public static final RelationalFactory eINSTANCE = new RelationalFactory();

    /**
     * The EClass is looked up on each call rather than when the factory is built, because the
     * package constructor reads eINSTANCE of this factory, and an earlier lookup could run before
     * the package exists.
     */
    private EObject create(Class type) {
        return create(RelationalPackageImpl.eINSTANCE.getEClass(type));
    }

    public Catalog createCatalog() {
        return (Catalog)create(Catalog.class);
    }

    public Schema createSchema() {
        return (Schema)create(Schema.class);
    }

    public BaseTable createBaseTable() {
        return (BaseTable)create(BaseTable.class);
    }

    public View createView() {
        return (View)create(View.class);
    }

    public Column createColumn() {
        return (Column)create(Column.class);
    }

    public PrimaryKey createPrimaryKey() {
        return (PrimaryKey)create(PrimaryKey.class);
    }

    public UniqueConstraint createUniqueConstraint() {
        return (UniqueConstraint)create(UniqueConstraint.class);
    }

    public ForeignKey createForeignKey() {
        return (ForeignKey)create(ForeignKey.class);
    }

    public Index createIndex() {
        return (Index)create(Index.class);
    }
}

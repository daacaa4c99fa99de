package com.brabelia.metamodels.relational;

import com.brabelia.metamodels.relational.impl.RelationalPackageImpl;

import java.lang.reflect.Constructor;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the relational metamodel, as typed instances of its classes.
 */
public class RelationalFactory extends EFactoryImpl {

    public static final RelationalFactory eINSTANCE = new RelationalFactory();

    /**
     * Creates an instance of the class's instance class (each has a constructor taking its EClass).
     * @see org.eclipse.emf.ecore.EFactory#create(org.eclipse.emf.ecore.EClass)
     */
    public EObject create(EClass eClass) {
        try {
            Constructor ctor = eClass.getInstanceClass().getConstructor(new Class[] {EClass.class});
            return (EObject)ctor.newInstance(new Object[] {eClass});
        } catch (Exception err) {
            throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Gives the value of an enumeration as the enumeration's Java constant (e.g. a
     * {@link NullableType}) rather than as its literal.
     * @see org.eclipse.emf.ecore.EFactory#createFromString(org.eclipse.emf.ecore.EDataType, java.lang.String)
     */
    public Object createFromString(EDataType eDataType, String value) {
        Object result = super.createFromString(eDataType, value);
        return result instanceof EEnumLiteral ? ((EEnumLiteral)result).getInstance() : result;
    }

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

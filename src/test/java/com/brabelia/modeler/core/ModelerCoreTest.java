/*
 * Checks the modeler core rules that imports depend on. StringNameValidator repairs names and
 * makes them unique within a list. The workspace DatatypeManager maps a user-derived XSD simple
 * type back to its built-in base. A relational table saved through a new container can be found in
 * the model container, read back, and keeps its references. The model test writes into a fresh
 * JUnit temporary directory.
 */
package com.brabelia.modeler.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.PrimaryKey;
import com.brabelia.metamodels.relational.RelationalFactory;
import com.brabelia.modeler.core.types.DatatypeManager;
import com.brabelia.modeler.core.validation.rules.StringNameValidator;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDVariety;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The modeler core's rules that the bridge's imports rest on: names, built-in datatypes, and the
 * model files of the model container.
 */
public class ModelerCoreTest {

    @TempDir
    File dir;

    @Test
    public void namesAreMadeValidAndUnique() {
        StringNameValidator validator = new StringNameValidator();
        // The leading "1_" is dropped and "$" turns into "_".
        assertEquals("Order_Qty", validator.createValidName("1_Order$Qty")); //$NON-NLS-1$ //$NON-NLS-2$
        // Null means the name is already valid and needs no change.
        assertNull(validator.createValidName("Order_Qty")); //$NON-NLS-1$
        // Null again when the name is not taken; with "A" and "A1" taken, the counter moves on to
        // "A2".
        assertNull(validator.createUniqueName("A", Arrays.asList(new String[] {"B"}))); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("A2", validator.createUniqueName("A", Arrays.asList(new String[] {"A", "A1"}))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // The blank becomes "_", and since "A_B" is taken the result is "A_B1".
        assertEquals("A_B1", validator.createValidUniqueName("A B", Arrays.asList(new String[] {"A_B"}))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        char[] longName = new char[validator.getMaximumLength()];
        Arrays.fill(longName, 'x');
        // A name already at the maximum length cannot grow, so room is made for the suffix: the
        // result keeps the maximum length and ends in "x1".
        String unique = validator.createUniqueName(new String(longName), Arrays.asList(new String[] {new String(longName)}));
        assertEquals(validator.getMaximumLength(), unique.length());
        assertTrue(unique.endsWith("x1")); //$NON-NLS-1$
    }

    @Test
    public void derivedTypesKnowTheirBuiltInType() throws Exception {
        DatatypeManager manager = ModelerCore.getWorkspaceDatatypeManager();
        XSDSimpleTypeDefinition integer = (XSDSimpleTypeDefinition)manager.getBuiltInDatatype("integer"); //$NON-NLS-1$
        // An atomic type derived from the built-in integer, built here with no name of its own.
        XSDSimpleTypeDefinition derived = XSDFactory.eINSTANCE.createXSDSimpleTypeDefinition();
        derived.setVariety(XSDVariety.ATOMIC_LITERAL);
        derived.setBaseTypeDefinition(integer);
        // The lookup walks up to the built-in base and returns that very object, which also gives
        // the runtime type name and the numeric check.
        assertSame(integer, manager.getDatatypeForXsdType(derived));
        assertEquals("biginteger", manager.getRuntimeTypeName(derived)); //$NON-NLS-1$
        assertTrue(manager.isNumeric(derived));
        assertFalse(manager.isNumeric(manager.getBuiltInDatatype("string"))); //$NON-NLS-1$
        assertEquals("timestamp", manager.getRuntimeTypeName(manager.getBuiltInDatatype("timestamp"))); //$NON-NLS-1$ //$NON-NLS-2$
        // "varchar" is not a built-in XSD datatype name, so the lookup throws instead of returning
        // null.
        assertThrows(ModelerCoreException.class, () -> manager.getBuiltInDatatype("varchar")); //$NON-NLS-1$
    }

    @Test
    public void savedModelsReadBackWithTheirReferencesAndAreKnownToTheModelContainer() throws Exception {
        URI uri = URI.createFileURI(new File(dir, "Physical.xmi").getAbsolutePath()); //$NON-NLS-1$
        // Before the save, the model container knows no resource for this file.
        assertNull(ModelerCore.getModelContainer().getResource(uri, false));

        Resource resource = ModelerCore.createContainer("test").createResource(uri); //$NON-NLS-1$
        BaseTable table = RelationalFactory.eINSTANCE.createBaseTable();
        Column column = RelationalFactory.eINSTANCE.createColumn();
        // The column's type lives in the built-in datatype resource, so the saved file holds a
        // reference to another resource.
        column.setType(ModelerCore.getWorkspaceDatatypeManager().getBuiltInDatatype("string")); //$NON-NLS-1$
        table.getColumns().add(column);
        PrimaryKey key = RelationalFactory.eINSTANCE.createPrimaryKey();
        key.getColumns().add(column);
        table.setPrimaryKey(key);
        resource.getContents().add(table);
        resource.save(new HashMap());

        // After the save through the other container, the model container returns a resource for
        // the URI without loading it.
        Resource known = ModelerCore.getModelContainer().getResource(uri, false);
        assertFalse(known.isLoaded());
        // The load is needed because the resource is not loaded yet.
        known.load(new HashMap());
        BaseTable read = (BaseTable)known.getContents().get(0);
        // Within the reloaded file, the key points to the same column object as the table.
        assertSame(read.getColumns().get(0), read.getPrimaryKey().getColumns().get(0));
        // The reference to the other resource resolves to the same built-in string type the column
        // was given.
        assertSame(column.getType(), ((Column)read.getColumns().get(0)).getType());
    }
}

/*
 * Tests the bridge importer on the Sales.xml test resource and on variants made by string
 * replacement. Each test builds an importer with importer(), then runs importBehindLicenseCheck,
 * which validates, sets the monitor by reflection, converts the source, reads it in a transaction
 * and returns the import's status. finish(true) then writes the target models, and finish(false)
 * writes none. The written files are read back into a fresh container and checked with the
 * name-based lookup helpers. Only the last test calls executeImport itself, and it expects the
 * license refusal.
 */
package com.brabelia.bridges.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.api.exception.BrabeLiaRuntimeException;
import com.brabelia.bridges.BridgesPlugin;
import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.ForeignKey;
import com.brabelia.metamodels.relational.Index;
import com.brabelia.metamodels.relational.NullableType;
import com.brabelia.metamodels.relational.Schema;
import com.brabelia.metamodels.relational.View;
import com.brabelia.metamodels.relationship.Relationship;
import com.brabelia.metamodels.xsd.XsdUtil;
import com.brabelia.modeler.compare.DifferenceProcessor;
import com.brabelia.modeler.compare.ModelerComparePlugin;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.core.container.Container;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Property;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bridge importer on models already converted to MIR_XMI_42 (Sales.xml and variants of it).
 * The license check stays in force: the imports run the steps of executeImport that follow it.
 */
class BridgeImporterTest {

    /**
     * A fresh folder for each test: source() writes Sales.xml here, and each test makes its own
     * target folder inside it.
     */
    @TempDir
    Path dir;

    /** @return an importer of the source into the folder, set up as the import wizard does */
    private static BridgeImporter importer(Path source, Path target) {
        // The tests read the written models back from the target full path, not from the
        // "/BridgeImport" location.
        BridgeImporter importer = new BridgeImporter();
        importer.setFileExtensions(new String[] {"*.xml"}); //$NON-NLS-1$
        importer.setMiImportLibrary("CaErwin4Xml"); //$NON-NLS-1$
        importer.setDescription("Sales import"); //$NON-NLS-1$
        importer.setSourceModelName(source.toString());
        importer.setTargetLocation("/BridgeImport"); //$NON-NLS-1$
        importer.setTargetFullPath(target.toString());
        return importer;
    }

    /**
     * Runs the steps of executeImport behind its license check (conversion, read into the target
     * models, commit) and returns the import's status.
     */
    private static MultiStatus importBehindLicenseCheck(BridgeImporter importer) throws Exception {
        // The update tests call setUpdateExisting(true) before this, because validate fails while
        // the target models already exist; on failure the importer's message becomes the assertion
        // text.
        assertTrue(importer.validate(), importer.getMessage());
        set(importer, "monitor", new NullProgressMonitor()); //$NON-NLS-1$
        // The commit below runs only when startTxn reports that this call started the transaction.
        boolean startedTxn = ModelerCore.startTxn(true, false, importer.getDescription(), importer);
        // The conversion returns a temporary file, and the reader parses it through the importer's
        // own source input stream.
        File tmp = importer.getBridge().executeConversion(importer.getSourceModelName());
        BridgeReaderAdapter reader = new BridgeReaderAdapter(importer);
        reader.read(importer.getSourceInputStream(tmp));
        set(importer, "reader", reader); //$NON-NLS-1$
        if (startedTxn) {
            ModelerCore.commitTxn();
        }
        // The status is returned even when reading failed; the tests check its severity and list
        // its children with errors().
        return importer.getStatus();
    }

    private static void set(Object object, String field, Object value) throws Exception {
        Field f = object.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(object, value);
    }

    /** @return Sales.xml, with each pair of strings replaced, written into the test's folder */
    private Path source(String... replacements) throws Exception {
        // The text is decoded as UTF-8 so the replacements match characters, not bytes.
        String xmi;
        try (InputStream in = BridgeImporterTest.class.getResourceAsStream("Sales.xml")) { //$NON-NLS-1$
            xmi = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Arguments come in pairs of search and replacement, so an odd count fails at
        // replacements[i + 1]. A search string that is missing fails with that string as the
        // message. String.replace changes every occurrence: "length=\"30\"" to "length=\"40\""
        // rewrites each such length.
        for (int i = 0; i < replacements.length; i += 2) {
            assertTrue(xmi.contains(replacements[i]), replacements[i]);
            xmi = xmi.replace(replacements[i], replacements[i + 1]);
        }
        // Files.writeString truncates an existing file, so a second call in one test replaces the
        // first variant.
        Path source = dir.resolve("Sales.xml"); //$NON-NLS-1$
        Files.writeString(source, xmi);
        return source;
    }

    /**
     * Lists only the children's messages, one per line, in their order; a status without children
     * gives an empty string, and the tests compare this text exactly.
     */
    private static String errors(IStatus status) {
        StringBuffer result = new StringBuffer();
        IStatus[] children = status.getChildren();
        for (int i = 0; i < children.length; i++) {
            result.append(children[i].getMessage()).append('\n');
        }
        return result.toString();
    }

    /**
     * Reads the "name" feature through the object's EClass, so one helper serves relational, UML
     * and XSD objects alike; the order of the input is kept.
     */
    private static List names(List objects) {
        List result = new ArrayList();
        for (Iterator iter = objects.iterator(); iter.hasNext();) {
            EObject next = (EObject)iter.next();
            result.add(next.eGet(next.eClass().getEStructuralFeature("name"))); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Returns the first object with that name; the failure message lists every name present, which
     * helps when an import renames something.
     */
    private static Object named(List objects, String name) {
        for (Iterator iter = objects.iterator(); iter.hasNext();) {
            EObject next = (EObject)iter.next();
            if (name.equals(next.eGet(next.eClass().getEStructuralFeature("name")))) { //$NON-NLS-1$
                return next;
            }
        }
        throw new AssertionError(name + " not in " + names(objects)); //$NON-NLS-1$
    }

    /**
     * The fully qualified java.lang.Class is needed because the UML Class is imported under the
     * same simple name. Only the resource's top-level contents are searched, and the first object
     * of the type is returned.
     */
    private static Object root(Resource resource, java.lang.Class type) {
        for (Iterator iter = resource.getContents().iterator(); iter.hasNext();) {
            Object next = iter.next();
            if (type.isInstance(next)) {
                return next;
            }
        }
        throw new AssertionError("no " + type.getName() + " in " + resource.getURI()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Loads the file on demand into the given container; the tests pass fresh containers, so they
     * see what was written to disk.
     */
    private static Resource load(Container container, Path file) {
        return container.getResource(URI.createFileURI(file.toString()), true);
    }

    /** @return the differences found between the existing model of the file and the import's new version */
    private static DifferenceProcessor differences(BridgeImporter importer, String file) {
        // Picks the mapping whose existing resource has this file name as the last URI segment;
        // get() throws when no mapping matches. The casts are needed because the mappings list is
        // raw.
        BridgeImporter.UpdateMapping mapping = (BridgeImporter.UpdateMapping)importer.getUpdateMappings().stream()
            .filter(m -> ((BridgeImporter.UpdateMapping)m).getExisting().getURI().lastSegment().equals(file)).findFirst().get();
        DifferenceProcessor result = ModelerComparePlugin.createDifferenceProcessor(mapping.getExisting(), mapping.getNew(), new HashMap());
        // The report is only meaningful after execute has succeeded, so a failed comparison stops
        // the test here.
        assertTrue(result.execute(new NullProgressMonitor()).isOK());
        return result;
    }

    /** J1, J3, J4, J5: the import writes the four models, and reading them back shows the source model. */
    @Test
    void importWritesTheFourModels() throws Exception {
        Path target = Files.createDirectory(dir.resolve("models")); //$NON-NLS-1$
        BridgeImporter importer = importer(source(), target);
        MultiStatus status = importBehindLicenseCheck(importer);
        assertTrue(status.isOK(), errors(status));
        // The models are written only at finish; before it, the target folder holds nothing to
        // read back.
        importer.finish(true);

        Container read = ModelerCore.createContainer("read back"); //$NON-NLS-1$
        Resource physical = load(read, target.resolve("Sales_Physical.xmi")); //$NON-NLS-1$
        Schema schema = (Schema)root(physical, Schema.class);
        assertEquals("SALES", schema.getName()); //$NON-NLS-1$
        BaseTable customer = (BaseTable)named(schema.getTables(), "CUSTOMER"); //$NON-NLS-1$
        assertEquals(List.of("CUST_ID", "CUST_NAME", "SINCE"), names(customer.getColumns())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        Column custId = (Column)customer.getColumns().get(0);
        Column custName = (Column)customer.getColumns().get(1);
        // Column types are simple types of the datatype model, looked up by name rather than by
        // object, since they live in another resource.
        assertEquals("INTEGER", ((XSDSimpleTypeDefinition)custId.getType()).getName()); //$NON-NLS-1$
        assertEquals("Name30", ((XSDSimpleTypeDefinition)custName.getType()).getName()); //$NON-NLS-1$
        // The length 30 matches the Name30 type that the column uses.
        assertEquals(30, custName.getLength());
        assertEquals("VARCHAR", custName.getNativeType()); //$NON-NLS-1$
        assertEquals("TIMESTAMP", ((XSDSimpleTypeDefinition)((Column)customer.getColumns().get(2)).getType()).getName()); //$NON-NLS-1$
        assertEquals("PK_CUSTOMER", customer.getPrimaryKey().getName()); //$NON-NLS-1$
        assertEquals(List.of(custId), customer.getPrimaryKey().getColumns());
        assertEquals(NullableType.NO_NULLS_LITERAL, custId.getNullable());
        assertEquals(NullableType.NULLABLE_LITERAL, custName.getNullable());

        BaseTable orders = (BaseTable)named(schema.getTables(), "ORDERS"); //$NON-NLS-1$
        assertEquals(List.of("ORDER_ID", "CUST_ID", "AMOUNT"), names(orders.getColumns())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertEquals("DECIMAL", ((XSDSimpleTypeDefinition)((Column)orders.getColumns().get(2)).getType()).getName()); //$NON-NLS-1$
        assertEquals("PK_ORDERS", orders.getPrimaryKey().getName()); //$NON-NLS-1$
        ForeignKey fk = (ForeignKey)named(orders.getForeignKeys(), "FK_ORDERS_CUSTOMER"); //$NON-NLS-1$
        assertEquals(List.of(orders.getColumns().get(1)), fk.getColumns());
        // The foreign key points at CUSTOMER's primary key object itself, so the cross-table
        // reference survived the write and the read.
        assertEquals(customer.getPrimaryKey(), fk.getUniqueKey());
        // The index is a top-level object of the physical resource, not a child of the schema.
        Index index = (Index)root(physical, Index.class);
        assertEquals("IX_ORDERS_CUSTOMER", index.getName()); //$NON-NLS-1$
        assertEquals(List.of(orders.getColumns().get(1)), index.getColumns());

        View view = (View)named(schema.getTables(), "V_CUSTOMER_ORDERS"); //$NON-NLS-1$
        assertEquals(List.of("CUSTOMER_NAME", "AMOUNT"), names(view.getColumns())); //$NON-NLS-1$ //$NON-NLS-2$
        // The view column shares the type of CUST_NAME, the column it is derived from.
        assertEquals(custName.getType(), ((Column)view.getColumns().get(0)).getType());

        Resource logical = load(read, target.resolve("Sales_Logical.xmi")); //$NON-NLS-1$
        Package orderPackage = (Package)named(((Model)root(logical, Model.class)).getPackagedElements(), "Orders"); //$NON-NLS-1$
        Class customerClass = (Class)named(orderPackage.getPackagedElements(), "Customer"); //$NON-NLS-1$
        Class orderClass = (Class)named(orderPackage.getPackagedElements(), "Order"); //$NON-NLS-1$
        Property name = (Property)named(customerClass.getOwnedAttributes(), "Name"); //$NON-NLS-1$
        // The attribute's type stays an unresolved proxy into the UML primitive types, so its URI
        // fragment is checked instead of a loaded object.
        assertEquals("string", ((InternalEObject)name.getType()).eProxyURI().fragment()); //$NON-NLS-1$
        Association places = (Association)named(orderPackage.getPackagedElements(), "places"); //$NON-NLS-1$
        assertEquals(List.of("customer", "orders"), names(places.getMemberEnds())); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(orderClass, ((Property)places.getMemberEnds().get(0)).getType());
        // In UML, an upper bound of -1 means unlimited, so "orders" is a to-many end.
        assertEquals(-1, ((Property)places.getMemberEnds().get(1)).getUpper());

        Resource relationships = load(read, target.resolve("Sales_Relationships.xmi")); //$NON-NLS-1$
        List roots = new ArrayList();
        for (Iterator iter = relationships.getContents().iterator(); iter.hasNext();) {
            Object next = iter.next();
            if (next instanceof Relationship) {
                roots.add(next);
            }
        }
        // Only top-level Relationship objects are compared, in the order they are stored: two
        // class manifestations, one column lineage, then one class-to-view link.
        assertEquals(List.of("CUSTOMER_to_Customer", "ORDERS_to_Order", "CUST_NAME_to_CUSTOMER_NAME", "Customer_to_V_CUSTOMER_ORDERS"), names(roots)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        Relationship manifestation = (Relationship)roots.get(0);
        assertEquals(List.of(customer), manifestation.getSources());
        assertEquals(List.of(customerClass), manifestation.getTargets());
        // The nested relationships map each column to the attribute of the same meaning, for
        // example CUST_ID to Id.
        assertEquals(List.of("CUST_ID_to_Id", "CUST_NAME_to_Name", "SINCE_to_Since"), names(manifestation.getOwnedRelationships())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertEquals(List.of(custName), ((Relationship)roots.get(2)).getSources());
        assertEquals(List.of(view), ((Relationship)roots.get(3)).getTargets());

        XSDSchema datatypes = ((XSDResourceImpl)load(read, target.resolve("Sales_Datatypes.xsd"))).getSchema(); //$NON-NLS-1$
        List types = new ArrayList(datatypes.getContents());
        types.removeIf(next -> !(next instanceof XSDSimpleTypeDefinition));
        // Non-simple-type contents of the schema are removed first, so the list holds only the
        // five generated types, in their stored order.
        assertEquals(List.of("VARCHAR", "INTEGER", "DECIMAL", "TIMESTAMP", "Name30"), names(types)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        XSDSimpleTypeDefinition decimal = (XSDSimpleTypeDefinition)types.get(2);
        assertEquals("decimal", decimal.getBaseTypeDefinition().getName()); //$NON-NLS-1$
        // DECIMAL derives from the XSD decimal type, with ten total digits and a runtime type
        // recorded in its app info.
        assertEquals(10, decimal.getTotalDigitsFacet().getValue());
        assertEquals("bigdecimal", XsdUtil.getAppInfoAttributeValue(decimal, "runtimeDataType")); //$NON-NLS-1$ //$NON-NLS-2$
        XSDSimpleTypeDefinition name30 = (XSDSimpleTypeDefinition)types.get(4);
        // Name30 derives from the generated VARCHAR type, not from a built-in one, and adds the
        // length facet of 30.
        assertEquals("VARCHAR", name30.getBaseTypeDefinition().getName()); //$NON-NLS-1$
        assertEquals(30, name30.getLengthFacet().getValue());
    }

    /** J2: the target names derive from the source; the first failing check gives the message. */
    @Test
    void validationDerivesTargetNamesAndReportsTheFirstProblem() throws Exception {
        BridgeImporter importer = new BridgeImporter();
        // An importer with no settings fails at the first check, the missing file extensions,
        // before anything about source or target is looked at.
        assertFalse(importer.isValid());
        assertEquals(BridgesPlugin.Util.getString("BridgeImporter.validation.noFileExtensions"), importer.getMessage()); //$NON-NLS-1$

        Path target = Files.createDirectory(dir.resolve("models")); //$NON-NLS-1$
        importer = importer(dir.resolve("Sales.erx"), target); //$NON-NLS-1$
        // With a trailing separator on the full path, the physical model name below still has one
        // separator: target + separator + "Sales_Physical.xmi".
        importer.setTargetFullPath(target + File.separator);
        // Each derived name is the source's base name "Sales" plus a suffix and extension, for
        // example "Sales.erx" giving "Sales_Logical.xmi".
        assertEquals("Sales_Logical.xmi", importer.getTargetLogicalModelShortName()); //$NON-NLS-1$
        assertEquals("Sales_Relationships.xmi", importer.getTargetRelationshipsModelShortName()); //$NON-NLS-1$
        assertEquals("Sales_Datatypes.xsd", importer.getTargetDatatypeModelShortName()); //$NON-NLS-1$
        assertEquals(target + File.separator + "Sales_Physical.xmi", importer.getTargetPhysicalModelName()); //$NON-NLS-1$
        assertTrue(importer.validate(), importer.getMessage());

        // Giving the logical model the physical model's name makes two targets collide.
        importer.setTargetLogicalModelName("Sales_Physical.xmi"); //$NON-NLS-1$
        assertFalse(importer.isValid());
        assertFalse(importer.validate());
        assertEquals(BridgesPlugin.Util.getString("BridgeImporter.validation.duplicateTargetModelNamesMessage"), importer.getMessage()); //$NON-NLS-1$

        // Setting the source again derives the target names anew, so the duplicate is gone and the
        // next failing check is the existing physical model file.
        importer.setSourceModelName(dir.resolve("Sales.erx").toString()); //$NON-NLS-1$
        Files.createFile(target.resolve("Sales_Physical.xmi")); //$NON-NLS-1$
        assertFalse(importer.validate());
        assertTrue(importer.updatesRequired());
        assertEquals(BridgesPlugin.Util.getString("BridgeImporter.validation.targetPhysicalModelExistsMessage"), importer.getMessage()); //$NON-NLS-1$
        // Once the existing models may be updated, the same target passes validation.
        importer.setUpdateExisting(true);
        assertTrue(importer.validate(), importer.getMessage());
    }

    /** J3: an entity or a feature without a mapping is reported, and the rest is read. */
    @Test
    void unmappedEntitiesAndFeaturesAreReportedAndSkipped() throws Exception {
        Path target = Files.createDirectory(dir.resolve("models")); //$NON-NLS-1$
        // The replacement adds an unknown "color" attribute and a Diagram child to the Orders
        // package; neither has a mapping.
        BridgeImporter importer = importer(source("<MIR_XMI_42:DesignPackage xmi.id=\"_5\" name=\"Orders\">", //$NON-NLS-1$
            "<MIR_XMI_42:DesignPackage xmi.id=\"_5\" name=\"Orders\" color=\"blue\"><MIR_XMI_42:Diagram xmi.id=\"_90\"/>"), target); //$NON-NLS-1$
        MultiStatus status = importBehindLicenseCheck(importer);
        importer.finish(true);
        // The status is an error, yet the import goes on: the tables are still written below.
        assertEquals(IStatus.ERROR, status.getSeverity());
        // Both messages are expected in this order: the unmapped entity first, then the unmapped
        // feature.
        assertEquals(BridgesPlugin.Util.getString("BridgeEntityFactory.Unmapped_entity_error_1", "MIR_XMI_42:Diagram") + '\n' //$NON-NLS-1$ //$NON-NLS-2$
                     + BridgesPlugin.Util.getString("BridgeFeatureMapper.Unable_to_find_property_mapping", "DesignPackage.color") + '\n', //$NON-NLS-1$ //$NON-NLS-2$
                     errors(status));
        Resource physical = load(ModelerCore.createContainer("read back"), target.resolve("Sales_Physical.xmi")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(List.of("V_CUSTOMER_ORDERS", "CUSTOMER", "ORDERS"), names(((Schema)root(physical, Schema.class)).getTables())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * J4: post-processing makes the generalizations and tags a discriminator with the attribute's
     * object id; an association without both roles is reported and left out; an attribute may be
     * the source of a view column that has no lineage relationship.
     */
    @Test
    void postProcessingMakesGeneralizationsAndSkipsBrokenAssociations() throws Exception {
        Path target = Files.createDirectory(dir.resolve("models")); //$NON-NLS-1$
        // Four changes are made. Generalization _61 becomes the supertype link of the class that
        // owns attribute _21. A VipCustomer subtype class, the generalization with discriminator
        // attribute _23, and a "broken" association with one role are added before association
        // _40. Each attribute typed by base type _12 becomes a source of view attribute _52.
        BridgeImporter importer = importer(source(
            "<MIR_XMI_42:Attribute xmi.id=\"_21\"", //$NON-NLS-1$
            "<MIR_XMI_42:Class.SupertypeOfGeneralization><MIR_XMI_42:Generalization xmi.idref=\"_61\"/></MIR_XMI_42:Class.SupertypeOfGeneralization>" //$NON-NLS-1$
            + "<MIR_XMI_42:Attribute xmi.id=\"_21\"", //$NON-NLS-1$
            "<MIR_XMI_42:Association xmi.id=\"_40\"", //$NON-NLS-1$
            "<MIR_XMI_42:Class xmi.id=\"_60\" name=\"VipCustomer\" physicalName=\"VIP_CUSTOMER\">" //$NON-NLS-1$
            + "<MIR_XMI_42:Class.SubtypeOfGeneralization><MIR_XMI_42:Generalization xmi.idref=\"_61\"/></MIR_XMI_42:Class.SubtypeOfGeneralization></MIR_XMI_42:Class>" //$NON-NLS-1$
            + "<MIR_XMI_42:Generalization xmi.id=\"_61\"><MIR_XMI_42:Generalization.DiscriminatorAttribute><MIR_XMI_42:Attribute xmi.idref=\"_23\"/>" //$NON-NLS-1$
            + "</MIR_XMI_42:Generalization.DiscriminatorAttribute></MIR_XMI_42:Generalization>" //$NON-NLS-1$
            + "<MIR_XMI_42:Association xmi.id=\"_65\" name=\"broken\"><MIR_XMI_42:AssociationRole xmi.id=\"_66\" name=\"only\"/></MIR_XMI_42:Association>" //$NON-NLS-1$
            + "<MIR_XMI_42:Association xmi.id=\"_40\"", //$NON-NLS-1$
            "<MIR_XMI_42:BaseType xmi.idref=\"_12\"/></MIR_XMI_42:Attribute.Type>", "<MIR_XMI_42:BaseType xmi.idref=\"_12\"/></MIR_XMI_42:Attribute.Type>" //$NON-NLS-1$ //$NON-NLS-2$
            + "<MIR_XMI_42:Attribute.SourceOfSQLViewAttribute><MIR_XMI_42:SQLViewAttribute xmi.idref=\"_52\"/></MIR_XMI_42:Attribute.SourceOfSQLViewAttribute>"), target); //$NON-NLS-1$
        MultiStatus status = importBehindLicenseCheck(importer);
        importer.finish(true);
        // The only child message is the broken association; the generalization, the discriminator
        // and the extra view sources raise none.
        assertEquals(BridgesPlugin.Util.getString("BridgeEntityFactory.Association_did_not_have_both_a_source_and_target_role", "broken") + '\n', //$NON-NLS-1$ //$NON-NLS-2$
                     errors(status));

        Resource logical = load(ModelerCore.createContainer("read back"), target.resolve("Sales_Logical.xmi")); //$NON-NLS-1$ //$NON-NLS-2$
        Package orderPackage = (Package)((Model)root(logical, Model.class)).getPackagedElements().get(0);
        Class customer = (Class)named(orderPackage.getPackagedElements(), "Customer"); //$NON-NLS-1$
        Class vip = (Class)named(orderPackage.getPackagedElements(), "VipCustomer"); //$NON-NLS-1$
        // The subtype's generalization resolves to Customer, so the idref to _61 was joined up
        // across both classes.
        assertEquals(customer, ((Generalization)vip.getGeneralizations().get(0)).getGeneral());
        // The broken association is left out of the logical model, and only "places" remains.
        assertEquals(List.of("places"), names(orderPackage.getPackagedElements().stream() //$NON-NLS-1$
            .filter(next -> next instanceof Association).toList()));
        // The attribute's URI fragment is its object id, which starts with "mmuuid:".
        String since = logical.getURIFragment((EObject)named(customer.getOwnedAttributes(), "Since")); //$NON-NLS-1$
        assertTrue(since.startsWith("mmuuid:"), since); //$NON-NLS-1$
        // The file text is searched because the discriminator is stored as a key and value pair
        // whose value is the object id of Since.
        assertTrue(Files.readString(target.resolve("Sales_Logical.xmi")).contains("key=\"DiscriminatorAttribute\" value=\"" + since + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /** J5: a physical-only model keeps only its physical and datatype models; an import not kept writes nothing. */
    @Test
    void finishKeepsOnlyTheModelsTheImportFills() throws Exception {
        Path target = Files.createDirectory(dir.resolve("models")); //$NON-NLS-1$
        // Marking the design level as physical-only leaves the logical and relationship models
        // empty, and those are not written.
        BridgeImporter importer = importer(source("name=\"Sales\" targetDatabase", "name=\"Sales\" designLevel=\"PHYSICAL_ONLY\" targetDatabase"), target); //$NON-NLS-1$ //$NON-NLS-2$
        importBehindLicenseCheck(importer);
        importer.finish(true);
        // File.list returns names in no set order, so they are sorted before the comparison.
        assertEquals(List.of("Sales_Datatypes.xsd", "Sales_Physical.xmi"), List.of(target.toFile().list()).stream().sorted().toList()); //$NON-NLS-1$ //$NON-NLS-2$

        Path discarded = Files.createDirectory(dir.resolve("discarded")); //$NON-NLS-1$
        importer = importer(source(), discarded);
        assertTrue(importBehindLicenseCheck(importer).isOK());
        // An import that succeeded but is not kept leaves the target folder empty.
        importer.finish(false);
        assertEquals(0, discarded.toFile().list().length);
    }

    /**
     * J6: a second import into the same models, read from their files, shows the differences of the
     * changed objects only, and their merge updates the model.
     */
    @Test
    void secondImportShowsTheDifferences() throws Exception {
        Path target = Files.createDirectory(dir.resolve("models")); //$NON-NLS-1$
        BridgeImporter first = importer(source(), target);
        importBehindLicenseCheck(first);
        first.finish(true);
        Resource imported = load(ModelerCore.createContainer("first"), target.resolve("Sales_Physical.xmi")); //$NON-NLS-1$ //$NON-NLS-2$
        // The ORDERS id is kept to show that the merge updates the table in place instead of
        // replacing it.
        String ordersId = imported.getURIFragment((EObject)named(((Schema)root(imported, Schema.class)).getTables(), "ORDERS")); //$NON-NLS-1$
        ModelerCore.getModelContainer().getResources().clear(); // the second import reads the models from their files

        // The second source changes the length from 30 to 40, retypes each reference to base type
        // _12 as _11, and adds a NOTE attribute to ORDERS before candidate key _35.
        BridgeImporter second = importer(source("length=\"30\"", "length=\"40\"", "BaseType xmi.idref=\"_12\"", "BaseType xmi.idref=\"_11\"", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            "<MIR_XMI_42:CandidateKey xmi.id=\"_35\"", //$NON-NLS-1$
            "<MIR_XMI_42:Attribute xmi.id=\"_34\" name=\"Note\" physicalName=\"NOTE\" position=\"4\"><MIR_XMI_42:Attribute.Type>" //$NON-NLS-1$
            + "<MIR_XMI_42:DerivedType xmi.idref=\"_14\"/></MIR_XMI_42:Attribute.Type></MIR_XMI_42:Attribute><MIR_XMI_42:CandidateKey xmi.id=\"_35\""), target); //$NON-NLS-1$
        // Validation fails first because the physical model exists; allowing updates makes the
        // import go through.
        assertFalse(second.validate());
        second.setUpdateExisting(true);
        assertTrue(importBehindLicenseCheck(second).isOK());
        second.finish(true);
        // One mapping for each of the four models, pairing the existing resource with the newly
        // imported one.
        assertEquals(4, second.getUpdateMappings().size());
        DifferenceProcessor differences = differences(second, "Sales_Physical.xmi"); //$NON-NLS-1$
        List report = (List)differences.getDifferenceReport();
        // Report lines name the object by its path of type:name steps from the model root.
        assertTrue(report.contains("Added Schema:SALES/BaseTable:ORDERS/Column:NOTE"), report.toString()); //$NON-NLS-1$
        assertTrue(report.contains("Changed Schema:SALES/BaseTable:CUSTOMER/Column:CUST_NAME length: 30 -> 40"), report.toString()); //$NON-NLS-1$
        assertTrue(report.contains("Changed Schema:SALES/BaseTable:ORDERS/Column:AMOUNT type: Sales_Datatypes.xsd#XSDSchema:#1/XSDSimpleTypeDefinition:DECIMAL" //$NON-NLS-1$
                                   + " -> Sales_Datatypes.xsd#XSDSchema:#1/XSDSimpleTypeDefinition:INTEGER"), report.toString()); //$NON-NLS-1$
        // No object of the first import is reported as removed: only the changed and added objects
        // show.
        assertFalse(report.toString().contains("Removed"), report.toString()); //$NON-NLS-1$
        List logical = (List)differences(second, "Sales_Logical.xmi").getDifferenceReport(); //$NON-NLS-1$
        // The model annotation's description lines are dropped, so the check covers only the class
        // changes.
        logical.removeIf(line -> ((String)line).startsWith("Changed ModelAnnotation:#1 description:")); //$NON-NLS-1$
        assertEquals(List.of("Changed Model:Sales/Package:Orders/Class:Order/Property:Amount type: UmlPrimitiveTypes#decimal -> UmlPrimitiveTypes#integer", //$NON-NLS-1$
                             "Added Model:Sales/Package:Orders/Class:Order/Property:Note"), logical); //$NON-NLS-1$
        // One changed facet shows as two lines, its lexical value and its value, both 30 -> 40.
        assertEquals(List.of("Changed XSDSchema:#1/XSDSimpleTypeDefinition:Name30/XSDLengthFacet:#1 lexicalValue: 30 -> 40", //$NON-NLS-1$
                             "Changed XSDSchema:#1/XSDSimpleTypeDefinition:Name30/XSDLengthFacet:#1 value: 30 -> 40"), //$NON-NLS-1$
                     differences(second, "Sales_Datatypes.xsd").getDifferenceReport()); //$NON-NLS-1$

        // The merge writes into the existing physical model, which is then read back in a new
        // container.
        assertTrue(ModelerComparePlugin.createMergeProcessor(differences).execute(new NullProgressMonitor()).isOK());
        Resource merged = load(ModelerCore.createContainer("merged"), target.resolve("Sales_Physical.xmi")); //$NON-NLS-1$ //$NON-NLS-2$
        BaseTable orders = (BaseTable)named(((Schema)root(merged, Schema.class)).getTables(), "ORDERS"); //$NON-NLS-1$
        assertEquals(List.of("ORDER_ID", "CUST_ID", "AMOUNT", "NOTE"), names(orders.getColumns())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // The merged ORDERS keeps the id it had after the first import.
        assertEquals(ordersId, merged.getURIFragment(orders));
    }

    /** J7: without a license, executeImport refuses and writes nothing. */
    @Test
    void executeImportRefusesWithoutLicense() throws Exception {
        // The refusal is expected only because the importer is not in headless mode.
        assertFalse(BridgeImporter.HEADLESS);
        Path target = Files.createDirectory(dir.resolve("models")); //$NON-NLS-1$
        BridgeImporter importer = importer(source(), target);
        // The refusal comes as an unchecked BrabeLiaRuntimeException, with a message for the user.
        BrabeLiaRuntimeException refusal = assertThrows(BrabeLiaRuntimeException.class, () -> importer.executeImport(new NullProgressMonitor()));
        assertNotNull(refusal.getMessage());
        // finish(true) after the refused import still finds nothing to write, so the target stays
        // empty.
        importer.finish(true);
        assertEquals(0, target.toFile().list().length);
    }
}

/*
 * Tests the shell's VDB commands by typing them into shells and matching the printed text, with an
 * H2 file database in the scratch folder as the source. setUp creates two related tables and an
 * index before any shell starts. start() records each shell so that tearDown can close it.
 * withSource gives most tests their starting point: a new VDB at vdbs/Sales whose source S points
 * at that database. Some tests also check the files the commands leave on disk, such as the model
 * files, the packaged archive and the saved model ids.
 */
package com.brabelia.dqp.tools.mmshell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.metamodels.relational.RelationalFactory;
import com.brabelia.metamodels.relational.View;
import com.brabelia.modeler.internal.core.resource.EmfResource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The VDB commands, typed into shells started on a scratch copy of the shipped sample
 * configuration, against an H2 file database.
 */
public class VDBCommandsTest extends ShellTestSupport {

    /**
     * JDBC URL of the H2 file database named db in the scratch folder; the sources' url= arguments
     * and the direct sql calls both use it.
     */
    private String url;
    /**
     * Folder path of the VDB, typed after open; tests also look for the model files the commands
     * write inside it, such as S.xmi.
     */
    private String vdb;
    /**
     * Raw list of every shell start() made; tearDown casts each element back to MMShell.
     */
    private final List shells = new ArrayList();

    @BeforeEach
    void setUp() throws Exception {
        // Built the same way as url("db") in ShellTestSupport, so H2 creates the file under the
        // scratch folder.
        url = "jdbc:h2:" + dir.resolve("db").toAbsolutePath();
        vdb = dir.resolve("vdbs/Sales").toString();
        // The later counts come from this schema: 2 tables, 5 columns (2 in CUSTOMER, 3 in
        // ORDERS), 2 primary keys and 1 foreign key, ORDERS.CUSTOMER_ID.
        sql(url, "create table CUSTOMER(ID int primary key, NAME varchar(40) not null)",
            "create table ORDERS(ID int primary key, CUSTOMER_ID int references CUSTOMER(ID), TOTAL decimal(10,2))",
            "create index ORDERS_TOTAL on ORDERS(TOTAL)");
    }

    @AfterEach
    void tearDown() throws Exception {
        // Closes each shell that start() recorded, so its VDB is released before the scratch
        // folder is removed.
        for (Object shell : shells) {
            ((MMShell) shell).close();
        }
    }

    private MMShell start() throws Exception {
        // Registered in shells right away, so tearDown closes it even when an assertion fails
        // later in the test.
        MMShell shell = new MMShell(null, null, null, false, 0);
        shells.add(shell);
        return shell;
    }

    /** A shell with a new VDB holding the source S. */
    private MMShell withSource() throws Exception {
        MMShell shell = start();
        // open makes the VDB if the folder has none; add registers S with user sa and no password,
        // matching the sa login with an empty password that sql() uses.
        type(shell, "open " + vdb, "add S driver=org.h2.Driver url=" + url + " user=sa");
        return shell;
    }

    @Test
    void addSetAndGetASourceOfANewVdb() throws Exception {
        MMShell shell = start();
        // The source is added without a user, and set adds user and password afterwards; get then
        // prints all three settings, which the next asserts look for.
        String text = type(shell, "open " + vdb, "add S driver=org.h2.Driver url=" + url, "set S user=sa password=pw", "get S");
        assertTrue(text.contains("Made the new VDB Sales"), text);
        assertTrue(text.contains("Added the source S to the VDB Sales."), text);
        assertTrue(text.contains("url=" + url) && text.contains("user=sa") && text.contains("password=pw"), text);
        // Adding a source writes its model as S.xmi in the VDB folder.
        assertTrue(new File(vdb, "S.xmi").exists());
    }

    @Test
    void importReadsTheTablesAndLeavesOutTheSystemSchema() throws Exception {
        MMShell shell = withSource();
        // list is typed after import, so the same output holds both the import summary and the
        // list line.
        String text = type(shell, "import S", "list");
        assertTrue(text.contains("The source S has 2 tables:\n    S.PUBLIC.CUSTOMER\n    S.PUBLIC.ORDERS"), text);
        // INFORMATION_SCHEMA is H2's system schema; because import leaves it out, the count stays
        // at the 2 tables created in setUp.
        assertFalse(text.contains("INFORMATION_SCHEMA"), text);
        assertTrue(text.contains("S - 2 tables - " + url), text);
    }

    @Test
    void browseShowsColumnsKeysAndIndexes() throws Exception {
        MMShell shell = withSource();
        // BILL is created after the source is added but before import, so the import picks it up
        // and browse can find it by its short name.
        sql(url, "create table BILL(ORDER_ID int references ORDERS(ID))");
        type(shell, "import S");
        assertTrue(type(shell, "browse S BILL").contains("(ORDER_ID) references ORDERS"));
        String text = type(shell, "browse S S.PUBLIC.ORDERS");
        // Columns come in declaration order with H2's type names; an int column is shown as
        // INTEGER(32), and a NOT NULL appears for the primary key column ID.
        assertTrue(text.startsWith("S.PUBLIC.ORDERS\n    ID INTEGER(32) NOT NULL\n    CUSTOMER_ID INTEGER(32)\n    TOTAL DECIMAL(10,2)\n"), text);
        assertTrue(text.contains("primary key ") && text.contains("(ID)"), text);
        assertTrue(text.contains("(CUSTOMER_ID) references CUSTOMER"), text);
        assertTrue(text.contains("index ORDERS_TOTAL (TOTAL)"), text);
        // Browsing ORDERS shows only that table: CUSTOMER appears only as the unqualified target
        // of the foreign key.
        assertFalse(text.contains("S.PUBLIC.CUSTOMER"), text);
        assertTrue(type(shell, "browse S NONE").contains("The source S has no table NONE."));
    }

    @Test
    void statsCountsTheModel() throws Exception {
        MMShell shell = withSource();
        type(shell, "import S");
        String text = type(shell, "stats S");
        // Only the start of the line is checked: 1 schema (PUBLIC), 2 tables, 5 columns, 2 primary
        // keys and 1 foreign key; whatever follows is not compared.
        assertTrue(text.startsWith("S: 1 schemas, 2 tables, 0 views, 5 columns, 2 primary keys, 1 foreign keys, "), text);
    }

    @Test
    void refreshImportsTheNewTablesWithTheOptionsOfTheLastImport() throws Exception {
        MMShell shell = withSource();
        // Judging by the results, the pattern keeps the names with a C right after a dot: CUSTOMER
        // is imported and ORDERS is not.
        type(shell, "import S path=%.C%");
        sql(url, "create table CATEGORY(ID int primary key)", "create table PRODUCT(ID int primary key)");
        // refresh reuses the path pattern of the last import, so the new CATEGORY joins CUSTOMER
        // while the new PRODUCT stays out.
        String text = type(shell, "refresh S");
        assertTrue(text.contains("The source S has 2 tables:") && text.contains("    S.PUBLIC.CATEGORY\n")
                   && text.contains("    S.PUBLIC.CUSTOMER\n"), text);
        assertFalse(text.contains("PRODUCT"), text);
    }

    @Test
    void renamePackageAndRemoveASource() throws Exception {
        MMShell shell = withSource();
        // Nothing is imported here, so the renamed source lists 0 tables.
        String text = type(shell, "rename S T", "list", "package");
        assertTrue(text.contains("Renamed the source S to T.") && text.contains("    T - 0 tables"), text);
        File archive = new File(dir.toFile(), "vdbs/Sales.vdb");
        try (ZipFile zip = new ZipFile(archive)) {
            // The archive holds exactly one entry, T.xmi, so after the rename only the renamed
            // model is packaged and the old S.xmi is not.
            assertEquals(List.of("T.xmi"), Collections.list(zip.entries()).stream().map(e -> e.getName()).toList());
        }
        text = type(shell, "remove T", "list");
        assertTrue(text.contains("Removed the source T from the VDB Sales.") && text.contains("has 0 sources"), text);
        // remove deletes the model file, and neither the old name nor the new one is left in the
        // folder.
        assertFalse(new File(vdb, "T.xmi").exists() || new File(vdb, "S.xmi").exists());
    }

    @Test
    void aNewShellListsTheKnownVdbAndReopensItsModels() throws Exception {
        MMShell first = withSource();
        type(first, "import S");
        // The first shell is closed before the second starts, so the second has to read the VDB
        // back from disk.
        first.close();
        // Canonical path, because the list of known VDBs and the open message print the path in
        // that form.
        String known = new File(vdb).getCanonicalPath();
        // The saved model stores its ids in the mmuuid: form.
        assertTrue(new String(Files.readAllBytes(new File(vdb, "S.xmi").toPath())).contains("xmi:id=\"mmuuid:"));
        // Reset before start(), so the output holds only what the new shell printed while
        // starting, namely the known VDBs.
        out.reset();
        MMShell second = start();
        String text = output();
        assertTrue(text.contains("Known VDBs:\n  " + known), text);
        // The lower-case customer still finds CUSTOMER, read back from the reopened model.
        text = type(second, "open " + vdb, "browse S customer");
        assertTrue(text.contains("Opened the VDB Sales (" + known + ") with 1 sources."), text);
        assertTrue(text.contains("    NAME CHARACTER VARYING(40) NOT NULL"), text);
    }

    @Test
    void aViewKeepsItsSqlInAVirtualModel() throws Exception {
        MMShell shell = withSource();
        // The virtual model V is built through the VDBContext API and not by typed commands, since
        // no typed command in these tests makes views.
        VDBContext context = shell.getVDBContext();
        EmfResource model = context.createResource("V", VDBContext.VIRTUAL);
        View view = RelationalFactory.eINSTANCE.createView();
        view.setName("BigOrders");
        view.setSelectSql("select * from S.PUBLIC.ORDERS where TOTAL > 100");
        view.setDeleteSql("delete from S.PUBLIC.ORDERS where ID = ?");
        model.getContents().add(view);
        assertTrue(context.saveResource(model));
        // Closing the context and opening the VDB again makes browse read V from its saved file.
        context.close();
        String text = type(shell, "open " + vdb, "browse V");
        assertTrue(text.contains("V.BigOrders\n    select: select * from S.PUBLIC.ORDERS where TOTAL > 100\n"), text);
        assertTrue(text.contains("    delete: delete from S.PUBLIC.ORDERS where ID = ?"), text);
    }

    @Test
    void aMissingArgumentAndAnUnknownSourceAreReported() throws Exception {
        MMShell shell = start();
        // Before any open, list reports that no VDB is open.
        assertTrue(type(shell, "list").contains("No VDB is open"));
        type(shell, "open " + vdb);
        // Three commands lack their argument and three name a source that does not exist; each
        // line is reported separately.
        String text = type(shell, "get", "import", "rename", "get Nobody", "import Nobody", "set Nobody user=x");
        assertTrue(text.contains("Missing argument. Usage: get <source>"), text);
        assertTrue(text.contains("Missing argument. Usage: import <source>"), text);
        assertTrue(text.contains("Missing argument. Usage: rename <source> <new name>"), text);
        // Splitting with limit -1 keeps the trailing empty part, so the number of parts minus one
        // is the number of occurrences: 3, one each for get, import and set.
        assertEquals(3, text.split("The open VDB has no source Nobody.", -1).length - 1, text);
    }
}

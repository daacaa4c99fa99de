package com.brabelia.query.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.common.types.DataTypeManager;

import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.ForeignKey;
import com.brabelia.metamodels.relational.NullableType;
import com.brabelia.metamodels.relational.PrimaryKey;
import com.brabelia.metamodels.relational.RelationalFactory;
import com.brabelia.metamodels.relational.Schema;
import com.brabelia.metamodels.relational.Table;
import com.brabelia.metamodels.relational.View;
import com.brabelia.metamodels.relational.impl.RelationalPackageImpl;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.metadata.VDBMetadata;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.CompoundCriteria;
import com.brabelia.query.sql.lang.Insert;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.Update;
import com.brabelia.query.sql.proc.AssignmentStatement;
import com.brabelia.query.sql.proc.CommandStatement;
import com.brabelia.query.sql.proc.CreateUpdateProcedureCommand;
import com.brabelia.query.sql.proc.IfStatement;
import com.brabelia.query.sql.proc.LoopStatement;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.SingleElementSymbol;
import com.brabelia.query.sql.util.ElementCollector;
import com.brabelia.query.sql.util.GroupCollector;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Resolves parsed SQL against the metadata of a small VDB: two physical models (S1 with a schema,
 * S2 with its tables at the root) and a virtual model V with a view over a join that has an
 * insert procedure, and a view materialized into a table of S2.
 */
class QueryResolverTest {

    private static final RelationalFactory FACTORY = RelationalFactory.eINSTANCE;

    @TempDir
    Path dir;

    private QueryMetadataInterface metadata;

    @BeforeEach
    void makeVdb() throws Exception {
        EmfResource s1 = model("S1", "PHYSICAL");
        Schema schema = FACTORY.createSchema();
        schema.setName("PUBLIC");
        s1.getContents().add(schema);
        BaseTable customer = table("CUSTOMER", "ID INTEGER", "NAME VARCHAR");
        BaseTable orders = table("ORDERS", "ID INTEGER", "CUSTOMER_ID INTEGER", "TOTAL DECIMAL");
        schema.getTables().addAll(Arrays.asList(customer, orders));
        PrimaryKey pk = FACTORY.createPrimaryKey();
        pk.getColumns().add(customer.getColumns().get(0));
        customer.setPrimaryKey(pk);
        ForeignKey fk = FACTORY.createForeignKey();
        fk.getColumns().add(orders.getColumns().get(1));
        fk.setUniqueKey(pk);
        orders.getForeignKeys().add(fk);

        EmfResource s2 = model("S2", "PHYSICAL");
        s2.getContents().add(table("ITEMS", "ID INTEGER", "ORDER_ID INTEGER", "NAME CHARACTER VARYING"));
        s2.getContents().add(table("BIG_MAT", "ID INTEGER", "NAME VARCHAR", "TOTAL DECIMAL"));

        EmfResource v = model("V", "VIRTUAL");
        View names = view("OrderNames", "ID integer", "NAME string", "TOTAL bigdecimal");
        names.setSelectSql("SELECT o.ID, c.NAME, o.TOTAL FROM S1.PUBLIC.ORDERS AS o JOIN S1.PUBLIC.CUSTOMER AS c ON o.CUSTOMER_ID = c.ID");
        names.setInsertSql("CREATE PROCEDURE BEGIN DECLARE integer n = 0; "
            + "IF (INPUT.TOTAL > 100) BEGIN INSERT INTO S1.PUBLIC.ORDERS (ID, CUSTOMER_ID, TOTAL) VALUES (INPUT.ID, 1, INPUT.TOTAL); END "
            + "LOOP ON (SELECT ID FROM S1.PUBLIC.CUSTOMER WHERE NAME = INPUT.NAME) AS cur BEGIN n = cur.ID + 1; END END");
        names.setUpdateSql("CREATE PROCEDURE BEGIN IF (CHANGING.NAME = TRUE) BEGIN "
            + "UPDATE S1.PUBLIC.CUSTOMER SET NAME = INPUT.NAME WHERE TRANSLATE CRITERIA; END END");
        View big = view("BigOrders", "ID integer", "NAME string", "TOTAL bigdecimal");
        big.setSelectSql("SELECT ID, NAME, TOTAL FROM V.OrderNames WHERE TOTAL > 1000");
        big.setMaterializedTable("S2.BIG_MAT");
        v.getContents().addAll(Arrays.asList(names, big));
        metadata = new VDBMetadata(Arrays.asList(s1, s2, v));
    }

    private EmfResource model(String source, String type) {
        EmfResource resource = new EmfResource(URI.createFileURI(new File(dir.toFile(), source + ".xmi").getAbsolutePath()));
        resource.getAnnotation(RelationalPackageImpl.eNS_URI, true).getDetails().put(VDBMetadata.MODEL_TYPE, type);
        return resource;
    }

    private static BaseTable table(String name, String... columns) {
        return (BaseTable)columns(FACTORY.createBaseTable(), name, columns);
    }

    private static View view(String name, String... columns) {
        return (View)columns(FACTORY.createView(), name, columns);
    }

    /** Columns given as "NAME NATIVE_TYPE". */
    private static Table columns(Table table, String name, String... columns) {
        table.setName(name);
        for (String text : columns) {
            Column column = FACTORY.createColumn();
            int space = text.indexOf(' ');
            column.setName(text.substring(0, space));
            column.setNativeType(text.substring(space + 1));
            column.setNullable(NullableType.NULLABLE_LITERAL);
            table.getColumns().add(column);
        }
        return table;
    }

    private Command resolve(String sql) throws Exception {
        Command command = new QueryParser().parseCommand(sql);
        QueryResolver.resolveCommand(command, metadata);
        return command;
    }

    private static List names(List symbols) {
        List result = new ArrayList();
        for (Iterator i = symbols.iterator(); i.hasNext();) {
            result.add(((SingleElementSymbol)i.next()).getName());
        }
        return result;
    }

    private static List types(List symbols) {
        List result = new ArrayList();
        for (Iterator i = symbols.iterator(); i.hasNext();) {
            result.add(DataTypeManager.getDataTypeName(((Expression)i.next()).getType()));
        }
        return result;
    }

    @Test
    void aQueryOverPhysicalTablesResolvesEverySymbolToItsMetadataAndType() throws Exception {
        Query query = (Query)resolve("SELECT c.NAME, o.TOTAL + 1 AS more FROM S1.PUBLIC.CUSTOMER AS c, PUBLIC.ORDERS AS o "
            + "WHERE c.ID = o.CUSTOMER_ID AND o.TOTAL > '100' ORDER BY more");
        for (Object group : GroupCollector.getGroups(query, false)) {
            assertNotNull(((GroupSymbol)group).getMetadataID(), group.toString());
        }
        for (Object element : ElementCollector.getElements(query, true)) {
            assertTrue(((ElementSymbol)element).getMetadataID() instanceof Column, element.toString());
            assertNotNull(((ElementSymbol)element).getType(), element.toString());
        }
        assertEquals(Arrays.asList("string", "bigdecimal"), types(query.getProjectedSymbols()));
        assertEquals("c.NAME", ((SingleElementSymbol)query.getProjectedSymbols().get(0)).getName());
        // the string constant takes the type of the column it is compared with
        Expression hundred = ((CompareCriteria)((CompoundCriteria)query.getCriteria()).getCriteria(1)).getRightExpression();
        assertEquals(new BigDecimal("100"), ((Constant)hundred).getValue());
        assertSame(query.getProjectedSymbols().get(1).getClass(), query.getOrderBy().getVariable(0).getClass());
    }

    @Test
    void starAndGroupStarExpandToTheElementsOfTheirGroups() throws Exception {
        Query all = (Query)resolve("SELECT * FROM S1.PUBLIC.CUSTOMER, S2.ITEMS");
        assertEquals(Arrays.asList("S1.PUBLIC.CUSTOMER.ID", "S1.PUBLIC.CUSTOMER.NAME", "S2.ITEMS.ID", "S2.ITEMS.ORDER_ID", "S2.ITEMS.NAME"),
                     names(all.getProjectedSymbols()));
        Query one = (Query)resolve("SELECT i.* FROM S1.PUBLIC.CUSTOMER AS c, S2.ITEMS AS i");
        assertEquals(Arrays.asList("i.ID", "i.ORDER_ID", "i.NAME"), names(one.getProjectedSymbols()));
        assertEquals(Arrays.asList("integer", "integer", "string"), types(one.getProjectedSymbols()));
    }

    @Test
    void unknownAmbiguousAndMistypedSymbolsGiveResolverExceptions() {
        QueryResolverException unknown = assertThrows(QueryResolverException.class, () -> resolve("SELECT NOPE FROM S1.PUBLIC.CUSTOMER"));
        assertEquals("Resolver.unknown_element", unknown.getCode());
        assertEquals(1, unknown.getUnresolvedSymbols().size());
        QueryResolverException ambiguous = assertThrows(QueryResolverException.class, () -> resolve("SELECT ID FROM S1.PUBLIC.CUSTOMER, S1.PUBLIC.ORDERS"));
        assertEquals("Resolver.ambiguous_element", ambiguous.getCode());
        QueryResolverException mismatch = assertThrows(QueryResolverException.class, () -> resolve("SELECT ID FROM S1.PUBLIC.CUSTOMER WHERE ID = CURDATE()"));
        assertEquals("Resolver.type_mismatch", mismatch.getCode());
        QueryResolverException group = assertThrows(QueryResolverException.class, () -> resolve("SELECT * FROM S1.PUBLIC.NOPE"));
        assertEquals("Resolver.unknown_group", group.getCode());
    }

    @Test
    void subqueriesSeeTheOuterGroupsAndGroupingAndSetQueriesAreChecked() throws Exception {
        Query query = (Query)resolve("SELECT c.NAME, COUNT(*) FROM S1.PUBLIC.CUSTOMER AS c WHERE EXISTS "
            + "(SELECT o.ID FROM S1.PUBLIC.ORDERS AS o WHERE o.CUSTOMER_ID = c.ID) GROUP BY c.NAME ORDER BY 2 LIMIT '5'");
        Query subquery = (Query)query.getSubCommands().get(0);
        List elements = ElementCollector.getElements(subquery.getCriteria(), false);
        assertEquals(Arrays.asList("o.CUSTOMER_ID", "c.ID"), names(elements));
        assertTrue(((ElementSymbol)elements.get(1)).isExternalReference());
        assertSame(query.getProjectedSymbols().get(1).getClass(), query.getOrderBy().getVariable(0).getClass());
        assertEquals(Integer.valueOf(5), ((Constant)query.getLimit().getRowLimit()).getValue());

        QueryResolverException grouping = assertThrows(QueryResolverException.class, () -> resolve("SELECT NAME, ID FROM S1.PUBLIC.CUSTOMER GROUP BY NAME"));
        assertEquals("Resolver.not_grouped", grouping.getCode());
        assertThrows(QueryResolverException.class, () -> resolve("SELECT ID FROM S1.PUBLIC.CUSTOMER UNION SELECT ID, NAME FROM S2.ITEMS"));
        Command union = resolve("SELECT ID FROM S1.PUBLIC.CUSTOMER UNION ALL SELECT ORDER_ID FROM S2.ITEMS ORDER BY ID");
        assertEquals(Arrays.asList("integer"), types(union.getProjectedSymbols()));
    }

    @Test
    void aViewExpandsIntoItsResolvedDefinitionAndAMaterializedViewIntoItsTable() throws Exception {
        Query query = (Query)resolve("SELECT NAME FROM V.OrderNames WHERE TOTAL > 10");
        assertEquals(1, query.getSubCommands().size());
        Query definition = (Query)query.getSubCommands().get(0);
        assertTrue(definition.isResolved());
        assertEquals(Arrays.asList("S1.PUBLIC.ORDERS", "S1.PUBLIC.CUSTOMER"),
                     Arrays.asList(metadata.getFullName(((GroupSymbol)definition.getFrom().getGroups().get(0)).getMetadataID()),
                                   metadata.getFullName(((GroupSymbol)definition.getFrom().getGroups().get(1)).getMetadataID())));
        assertEquals(Arrays.asList("integer", "string", "bigdecimal"), types(definition.getProjectedSymbols()));

        Query mat = (Query)resolve("SELECT * FROM V.BigOrders");
        Query table = (Query)mat.getSubCommands().get(0);
        assertEquals("S2.BIG_MAT", metadata.getFullName(((GroupSymbol)table.getFrom().getGroups().get(0)).getMetadataID()));
        assertEquals(3, table.getProjectedSymbols().size());
    }

    @Test
    void anUpdateProcedureResolvesItsVariablesAndStatements() throws Exception {
        Insert insert = (Insert)resolve("INSERT INTO V.OrderNames (ID, NAME, TOTAL) VALUES (7, 'Ann', 150)");
        assertEquals(Arrays.asList("integer", "string", "bigdecimal"), types(insert.getValues()));
        CreateUpdateProcedureCommand procedure = QueryResolver.resolveUpdateProcedure(insert, metadata);
        assertSame(insert, procedure.getUserCommand());
        List statements = procedure.getBlock().getStatements();
        AssignmentStatement declare = (AssignmentStatement)statements.get(0);
        assertEquals(DataTypeManager.DefaultDataClasses.INTEGER, declare.getVariable().getType());

        IfStatement ifStatement = (IfStatement)statements.get(1);
        ElementSymbol input = (ElementSymbol)ElementCollector.getElements(ifStatement.getCondition(), false).get(0);
        assertEquals("INPUT.TOTAL", input.getName());
        assertEquals(DataTypeManager.DefaultDataClasses.BIG_DECIMAL, input.getType());
        Insert inner = (Insert)((CommandStatement)ifStatement.getIfBlock().getStatements().get(0)).getCommand();
        assertEquals(Arrays.asList("integer", "integer", "bigdecimal"), types(inner.getValues()));
        for (Object element : ElementCollector.getElements(inner, false)) {
            assertNotNull(((ElementSymbol)element).getMetadataID(), element.toString());
        }

        LoopStatement loop = (LoopStatement)statements.get(2);
        assertTrue(loop.getCommand().isResolved());
        AssignmentStatement assign = (AssignmentStatement)loop.getBlock().getStatements().get(0);
        ElementSymbol cursor = (ElementSymbol)ElementCollector.getElements(assign.getExpression(), false).get(0);
        assertEquals("cur.ID", cursor.getName());
        assertEquals(DataTypeManager.DefaultDataClasses.INTEGER, assign.getExpression().getType());

        CreateUpdateProcedureCommand update = QueryResolver.resolveUpdateProcedure(resolve("UPDATE V.OrderNames SET NAME = 'Bo' WHERE ID = 7"), metadata);
        IfStatement changing = (IfStatement)update.getBlock().getStatements().get(0);
        ElementSymbol flag = (ElementSymbol)ElementCollector.getElements(changing.getCondition(), false).get(0);
        assertEquals(DataTypeManager.DefaultDataClasses.BOOLEAN, flag.getType());
        Update change = (Update)((CommandStatement)changing.getIfBlock().getStatements().get(0)).getCommand();
        assertEquals(DataTypeManager.DefaultDataClasses.STRING, ((CompareCriteria)change.getChanges().get(0)).getRightExpression().getType());

        QueryResolverException none = assertThrows(QueryResolverException.class,
            () -> QueryResolver.resolveUpdateProcedure(resolve("DELETE FROM V.OrderNames"), metadata));
        assertTrue(none.getMessage().contains("DELETE"), none.getMessage());
    }
}

package com.brabelia.query.optimizer.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brabelia.api.exception.query.QueryPlannerException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.common.buffer.BufferManagerImpl;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.core.id.IDGenerator;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.RelationalFactory;
import com.brabelia.metamodels.relational.View;
import com.brabelia.metamodels.xml.XmlDocument;
import com.brabelia.metamodels.xml.XmlElement;
import com.brabelia.metamodels.xml.XmlFactory;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.optimizer.TestVDB;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.processor.ProcessorPlan;
import com.brabelia.query.processor.QueryProcessor;
import com.brabelia.query.sql.lang.XQuery;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.xquery.XQueryPlan;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Queries of an XML document over two source tables (departments, employees), with a recursive
 * mapping for an employee's reports.
 */
public class XMLPlannerTest {

    private final TestVDB vdb = new TestVDB();

    @BeforeEach
    public void setUp() throws Exception {
        vdb.addModel("src", TestVDB.ALL_CAPABILITIES); //$NON-NLS-1$
        vdb.addTable("src", "dept", new String[] {"id integer", "name string"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        vdb.addTable("src", "emp", new String[] {"id integer", "name string", "dept_id integer", "mgr_id integer"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        vdb.insert("src.dept", new Object[][] {{1, "Sales"}, {2, "Lab"}}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        vdb.insert("src.emp", new Object[][] {{1, "Ann", 1, null}, {2, "Bob", 1, 1}, {3, "Cid", 2, null}, {4, "Dan", 1, 2}}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        View depts = vdb.addView("xmlvm", "Depts", new String[] {"id integer", "name string"}, "SELECT d.id, d.name FROM src.dept AS d"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        View emps = vdb.addView("tmp", "Emps", new String[] {"id integer", "name string", "dept_id integer", "mgr_id integer"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                                "SELECT e.id, e.name, e.dept_id, e.mgr_id FROM src.emp AS e"); //$NON-NLS-1$
        depts.eResource().getContents().add(emps);
        XmlDocument doc = XmlFactory.eINSTANCE.createXmlDocument();
        doc.setName("deptDoc"); //$NON-NLS-1$
        Column xml = RelationalFactory.eINSTANCE.createColumn();
        xml.setName("xml"); //$NON-NLS-1$
        xml.setNativeType("xml"); //$NON-NLS-1$
        doc.getColumns().add(xml);
        XmlElement dept = element("dept", "xmlvm.Depts", null, null); //$NON-NLS-1$ //$NON-NLS-2$
        dept.getChildren().add(element("name", null, "xmlvm.Depts.name", null)); //$NON-NLS-1$ //$NON-NLS-2$
        XmlElement emp = element("emp", "xmlvm.Emps", null, "xmlvm.Emps.dept_id = xmlvm.Depts.id AND xmlvm.Emps.mgr_id IS NULL"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        emp.getChildren().add(element("name", null, "xmlvm.Emps.name", null)); //$NON-NLS-1$ //$NON-NLS-2$
        XmlElement reports = element("reports", "xmlvm.Emps", null, "xmlvm.Emps_R.mgr_id = xmlvm.Emps.id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        reports.setRecursive(true);
        emp.getChildren().add(reports);
        dept.getChildren().add(emp);
        XmlElement root = element("depts", null, null, null); //$NON-NLS-1$
        root.getChildren().add(dept);
        doc.setRoot(root);
        depts.eResource().getContents().add(doc);
    }

    private static XmlElement element(String name, String mappingClass, String column, String criteria) {
        XmlElement element = XmlFactory.eINSTANCE.createXmlElement();
        element.setName(name);
        element.setMappingClass(mappingClass);
        element.setColumn(column);
        element.setCriteria(criteria);
        return element;
    }

    @AfterEach
    public void tearDown() throws Exception {
        vdb.close();
    }

    private String run(String sql) throws Exception {
        QueryMetadataInterface metadata = vdb.getMetadata();
        CommandContext context = new CommandContext("proc", "conn"); //$NON-NLS-1$ //$NON-NLS-2$
        ProcessorPlan plan = XMLPlanner.planDocument(new QueryParser().parseCommand(sql), metadata, vdb.getCapabilitiesFinder(), context);
        BufferManager bufferManager = new BufferManagerImpl();
        QueryProcessor processor = new QueryProcessor(plan, context, bufferManager, vdb.getDataManager());
        processor.process();
        TupleSource results = bufferManager.getTupleSource(processor.getResultsID());
        results.openSource();
        String xml = (String)results.nextTuple().get(0);
        return xml.substring(xml.indexOf("?>") + 2); //$NON-NLS-1$
    }

    @Test
    public void documentWholeWithItsRecursiveMapping() throws Exception {
        assertEquals("<depts><dept><name>Sales</name><emp><name>Ann</name><reports><name>Bob</name><reports><name>Dan</name></reports></reports></emp></dept>" //$NON-NLS-1$
                     + "<dept><name>Lab</name><emp><name>Cid</name></emp></dept></depts>", run("SELECT * FROM xmlvm.deptDoc")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void criteriaOnAMappingClass() throws Exception {
        assertEquals("<depts><dept><name>Lab</name><emp><name>Cid</name></emp></dept></depts>", run("SELECT * FROM xmlvm.deptDoc WHERE xmlvm.Depts.name = 'Lab'")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void relateKeepsTheSourceRowsRelatedToTheTargetRows() throws Exception {
        // relate(dept, emp, emp) with a criteria on the employees: only the department of those employees
        assertEquals("<depts><dept><name>Sales</name><emp><name>Ann</name></emp></dept></depts>", //$NON-NLS-1$
                     run("SELECT relate(depts.dept, depts.dept.emp, depts.dept.emp) FROM xmlvm.deptDoc WHERE xmlvm.Emps.name = 'Ann'")); //$NON-NLS-1$
    }

    @Test
    public void recursiveRelateKeepsTheSourceRowsAndTheRowsOfTheRecursiveElementRelatedToThem() throws Exception {
        // relate(emp, emp.reports, emp.reports): the employees that have reports (not Cid), and their reports (not Dan)
        assertEquals("<depts><dept><name>Sales</name><emp><name>Ann</name><reports><name>Bob</name></reports></emp></dept><dept><name>Lab</name></dept></depts>", //$NON-NLS-1$
                     run("SELECT relate(depts.dept.emp, depts.dept.emp.reports, depts.dept.emp.reports) FROM xmlvm.deptDoc")); //$NON-NLS-1$
    }

    @Test
    public void relateOfAnUnknownMappingGroupIsRefused() throws Exception {
        QueryPlannerException e = assertThrows(QueryPlannerException.class, () -> run("SELECT relate(depts.dept, depts.dept.emp, depts.dept.nope) FROM xmlvm.deptDoc")); //$NON-NLS-1$
        assertEquals("The document has no mapping class for depts.dept.nope.", e.getMessage()); //$NON-NLS-1$
    }

    @Test
    public void criteriaOnNoMappingClassIsRefused() throws Exception {
        QueryPlannerException e = assertThrows(QueryPlannerException.class, () -> run("SELECT * FROM xmlvm.deptDoc WHERE xmlvm.Nope.x = 1")); //$NON-NLS-1$
        assertEquals("The criteria xmlvm.Nope.x = 1 name no mapping class of the document.", e.getMessage()); //$NON-NLS-1$
    }

    @Test
    public void anXQueryReadsTheDocumentThroughDoc() throws Exception {
        CommandContext context = new CommandContext("proc", "conn"); //$NON-NLS-1$ //$NON-NLS-2$
        XQuery xquery = (XQuery)new QueryParser().parseCommand("XQUERY <names>{doc('SELECT * FROM xmlvm.deptDoc WHERE xmlvm.Depts.name = ''Lab''')//emp/name}</names>"); //$NON-NLS-1$
        BufferManager bufferManager = new BufferManagerImpl();
        QueryProcessor processor = new QueryProcessor(new XQueryPlan(xquery, vdb.getMetadata(), vdb.getCapabilitiesFinder(), IDGenerator.getInstance()),
                                                      context, bufferManager, vdb.getDataManager());
        processor.process();
        TupleSource results = bufferManager.getTupleSource(processor.getResultsID());
        results.openSource();
        assertEquals("<names><name>Cid</name></names>", results.nextTuple().get(0)); //$NON-NLS-1$
    }
}

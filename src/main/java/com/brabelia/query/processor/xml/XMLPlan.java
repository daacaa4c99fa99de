package com.brabelia.query.processor.xml;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.api.exception.query.QueryParserException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.query.eval.CriteriaEvaluator;
import com.brabelia.query.mapping.tree.NodeConstants;
import com.brabelia.query.mapping.tree.QueryNode;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.processor.ProcessorDataManager;
import com.brabelia.query.processor.ProcessorPlan;
import com.brabelia.query.processor.SubqueryProcessor;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.SingleElementSymbol;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.util.VariableContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The plan of a query of an XML document: runs the plan of each mapping class and writes the
 * document from the mapping tree, one element per row of the element's class (limited by its
 * criteria), as the one row of one column of the XML type.
 */
public class XMLPlan extends ProcessorPlan {

    private final QueryNode root;
    /** mapping class (upper case) -> plan, column names (upper case), rows */
    private final Map plans = new LinkedHashMap();
    private final Map columns = new HashMap();
    private final Map rows = new HashMap();
    private boolean done;
    /** the source and target nodes of a relate, or null; the target rows written so far */
    private QueryNode relateSource, relateTarget;
    private int targetRows;

    public XMLPlan(QueryNode root) {
        this.root = root;
    }

    /**
     * A row of the source is written only with a row of the target under it: the criteria of the
     * mapping element that name enclosing rows are applied as the document is written.
     */
    public void setRelate(QueryNode source, QueryNode target) {
        relateSource = source;
        relateTarget = target;
    }

    public void addClassPlan(String mappingClass, List projectedSymbols, ProcessorPlan plan) {
        plans.put(mappingClass, plan);
        List names = new ArrayList();
        for (Iterator i = projectedSymbols.iterator(); i.hasNext();) {
            names.add(((SingleElementSymbol)i.next()).getShortName().toUpperCase());
        }
        columns.put(mappingClass, names);
    }

    /** @return the plans of the mapping classes */
    public Collection getClassPlans() {
        return plans.values();
    }

    public void initialize(CommandContext context, ProcessorDataManager dataMgr, BufferManager bufferMgr) {
        super.initialize(context, dataMgr, bufferMgr);
        // the plans of the subqueries of a class's criteria belong to that class's plan
        for (Iterator i = plans.values().iterator(); i.hasNext();) {
            ProcessorPlan plan = (ProcessorPlan)i.next();
            CommandContext classContext = (CommandContext)context.clone();
            classContext.setSubqueryEvaluator(new SubqueryProcessor(plan, bufferMgr, dataMgr));
            plan.initialize(classContext, dataMgr, bufferMgr);
        }
    }

    public List getOutputElements() {
        ElementSymbol xml = new ElementSymbol("xml"); //$NON-NLS-1$
        xml.setType(DataTypeManager.DefaultDataClasses.XML);
        return Arrays.asList(new Object[] {xml});
    }

    public void open() throws BrabeLiaComponentException {
        done = false;
    }

    public TupleBatch nextBatch() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        if (done) {
            TupleBatch empty = new TupleBatch(2, new ArrayList());
            empty.setTerminationFlag(true);
            return empty;
        }
        for (Iterator i = plans.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            if (!rows.containsKey(entry.getKey())) {
                rows.put(entry.getKey(), readAll((ProcessorPlan)entry.getValue()));
            }
        }
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
        try {
            write(root, new HashMap(), xml);
        } catch (QueryParserException e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        }
        done = true;
        TupleBatch batch = new TupleBatch(1, Arrays.asList(new Object[] {Arrays.asList(new Object[] {xml.toString()})}));
        batch.setTerminationFlag(true);
        return batch;
    }

    private static List readAll(ProcessorPlan plan) throws BrabeLiaComponentException, BrabeLiaProcessingException {
        List result = new ArrayList();
        plan.open();
        for (TupleBatch batch = plan.nextBatch(); ; batch = plan.nextBatch()) {
            result.addAll(batch.getAllTuples());
            if (batch.getTerminationFlag()) {
                break;
            }
        }
        plan.close();
        return result;
    }

    /**
     * Writes the node in the scope of the enclosing rows (element name in upper case -> value).
     */
    private void write(QueryNode node, Map scope, StringBuffer xml) throws QueryParserException, BrabeLiaComponentException {
        write(node, null, scope, xml);
    }

    /**
     * @param rowsGroup the class whose rows the node repeats over in place of its own (that of the
     * copy that a recursive relate put after it), or null: those rows, the relate's targets, do not
     * repeat the node again
     */
    private void write(QueryNode node, String rowsGroup, Map scope, StringBuffer xml) throws QueryParserException, BrabeLiaComponentException {
        String group = (String)node.getProperty(NodeConstants.Props.DEFINING_GROUP);
        if (group == null) {
            writeElement(node, node, scope, xml, null);
            return;
        }
        group = group.toUpperCase();
        boolean recursive = Boolean.TRUE.equals(node.getProperty(NodeConstants.Props.RECURSIVE));
        QueryNode content = node;
        while (recursive && (content == node || !group.equalsIgnoreCase((String)content.getProperty(NodeConstants.Props.DEFINING_GROUP)))) {
            content = content.getParent();
        }
        String criteriaText = (String)node.getProperty(NodeConstants.Props.LEFT_CRITERIA);
        Criteria criteria = criteriaText != null ? new QueryParser().parseCriteria(criteriaText) : null;
        List names = (List)columns.get(group);
        for (Iterator i = ((List)rows.get(rowsGroup != null ? rowsGroup : group)).iterator(); i.hasNext();) {
            List row = (List)i.next();
            if (criteria != null) {
                // the candidate row is named <class>_R in a recursive element's criteria
                Map candidate = new HashMap(scope);
                put(candidate, recursive ? group + "_R" : group, names, row); //$NON-NLS-1$
                if (!evaluate(criteria, candidate)) {
                    continue;
                }
            }
            targetRows += node == relateTarget ? 1 : 0;
            Map rowScope = new HashMap(scope);
            put(rowScope, group, names, row);
            int length = xml.length(), written = targetRows;
            writeElement(node, content, rowScope, xml, rowsGroup != null ? node : null);
            if (node == relateSource && targetRows == written) {
                xml.setLength(length);
            }
        }
    }

    private static void put(Map scope, String group, List names, List row) {
        for (int i = 0; i < names.size(); i++) {
            scope.put(group + '.' + names.get(i), row.get(i));
        }
    }

    private static boolean evaluate(Criteria criteria, Map scope) throws BrabeLiaComponentException {
        Map index = new HashMap();
        List values = new ArrayList();
        for (Iterator i = scope.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            index.put(new ElementSymbol((String)entry.getKey()), Integer.valueOf(values.size()));
            values.add(entry.getValue());
        }
        try {
            return CriteriaEvaluator.evaluate(criteria, index, values);
        } catch (Exception e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        }
    }

    private void writeElement(QueryNode node, QueryNode content, Map scope, StringBuffer xml, QueryNode skipped) throws QueryParserException, BrabeLiaComponentException {
        xml.append('<').append(node.getName()).append('>');
        String column = (String)node.getProperty(NodeConstants.Props.ALIAS);
        if (column != null) {
            Object value = scope.get(column.toUpperCase());
            if (value != null) {
                xml.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            }
        }
        List children = content.getChildren();
        for (int i = 0; i < children.size(); i++) {
            QueryNode child = (QueryNode)children.get(i);
            // the copy marked as the wrapper of a recursive relate is written in place of the node before it
            QueryNode next = i + 1 < children.size() ? (QueryNode)children.get(i + 1) : null;
            if (child.getProperty(NodeConstants.Props.WRAPPER_FLAG) == null && child != skipped) {
                write(child, next != null && next.getProperty(NodeConstants.Props.WRAPPER_FLAG) != null
                    ? ((String)next.getProperty(NodeConstants.Props.DEFINING_GROUP)).toUpperCase() : null, scope, xml);
            }
        }
        xml.append("</").append(node.getName()).append('>'); //$NON-NLS-1$
    }

    public void close() throws BrabeLiaComponentException {
    }

    public void reset() {
        rows.clear();
        for (Iterator i = plans.values().iterator(); i.hasNext();) {
            ((ProcessorPlan)i.next()).reset();
        }
    }

    public void setVariableContext(VariableContext variables) {
    }

    public Map getDescriptionProperties() {
        Map properties = new LinkedHashMap();
        properties.put("type", "XML document"); //$NON-NLS-1$ //$NON-NLS-2$
        for (Iterator i = plans.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            properties.put(entry.getKey(), ((ProcessorPlan)entry.getValue()).getDescriptionProperties());
        }
        return properties;
    }

    public Object clone() {
        XMLPlan copy = new XMLPlan(root);
        for (Iterator i = plans.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            copy.plans.put(entry.getKey(), ((ProcessorPlan)entry.getValue()).clone());
        }
        copy.columns.putAll(columns);
        copy.setRelate(relateSource, relateTarget);
        return copy;
    }
}

package com.brabelia.dqp.internal.process;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.dqp.internal.datamgr.impl.ConnectorManagerImpl;
import com.brabelia.dqp.tools.mmshell.VDBContext;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.query.dependent.AccessNode;
import com.brabelia.query.dependent.DependentProjectNode;
import com.brabelia.query.dependent.ProcessingNode;
import com.brabelia.query.execution.plan.MultiSourcePlanModifier;
import com.brabelia.query.join.UnionAllNode;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.optimizer.capabilities.BasicSourceCapabilities;
import com.brabelia.query.processor.ProcessorPlan;
import com.brabelia.query.processor.RelationalPlan;
import com.brabelia.query.processor.proc.ProcedurePlan;
import com.brabelia.query.processor.xml.XMLPlan;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Makes each access node of a multi-source model read every source the model is bound to: the
 * node's command goes to one access node per source, under a union, whose rows the node passes on.
 * A physical model is bound to further sources by the property {@link #SOURCES} of its connection
 * annotation: the names of those sources, comma separated (e.g. <code>set A multisource=B</code>).
 */
public class MultiSourceModifier implements MultiSourcePlanModifier {

    /** The connection property that names a model's further sources. */
    public static final String SOURCES = "multisource"; //$NON-NLS-1$

    /** What a source can do for its own rows alone: the union of the sources' rows does it. */
    private static final String[] COMBINED = {"QUERY.AGGREGATES", "QUERY.ORDERBY", "QUERY.SELECT.DISTINCT", "QUERY.UNION", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                              "QUERY.FROM.INLINE.VIEWS", "ROWLIMIT", "ROWOFFSET"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /** model name (upper case) -> the keys of its connector managers, its own first */
    private final Map bindings;

    private MultiSourceModifier(Map bindings) {
        this.bindings = bindings;
    }

    /**
     * Starts, for each further source of a model, a connector manager of that model over the
     * source's connection, kept in the managers under "model:source". The model's capabilities
     * lose those that would give each source's result instead of the whole one (aggregates, order...).
     * @return the modifier, or null when no model has further sources
     */
    public static MultiSourceModifier bind(List models, Map managers) throws BrabeLiaComponentException {
        Map connections = new HashMap();
        for (Iterator iter = models.iterator(); iter.hasNext();) {
            EmfResource model = (EmfResource) iter.next();
            if (model.getAnnotation(VDBContext.CONNECTION, false) != null) {
                Properties props = new Properties();
                props.putAll(model.getAnnotation(VDBContext.CONNECTION, false).getDetails().map());
                connections.put(model.getURI().trimFileExtension().lastSegment().toUpperCase(), props);
            }
        }
        Map bindings = new HashMap();
        for (Iterator iter = connections.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String sources = ((Properties) entry.getValue()).getProperty(SOURCES);
            if (sources == null || sources.trim().length() == 0) {
                continue;
            }
            String modelName = (String) entry.getKey();
            List keys = new ArrayList();
            keys.add(modelName);
            for (Iterator names = Arrays.asList(sources.split(",")).iterator(); names.hasNext();) { //$NON-NLS-1$
                String source = ((String) names.next()).trim().toUpperCase();
                Properties props = (Properties) connections.get(source);
                if (props == null) {
                    continue;
                }
                ConnectorManagerImpl manager = new ConnectorManagerImpl(modelName, props);
                manager.start();
                String key = modelName + ':' + source;
                managers.put(key, manager);
                keys.add(key);
            }
            bindings.put(modelName, keys);
            BasicSourceCapabilities caps = (BasicSourceCapabilities) ((ConnectorManagerImpl) managers.get(modelName)).getCapabilities();
            for (int i = 0; i < COMBINED.length; i++) {
                caps.setCapabilitySupport(COMBINED[i], false);
            }
        }
        return bindings.isEmpty() ? null : new MultiSourceModifier(bindings);
    }

    public void modifyPlan(ProcessorPlan plan, QueryMetadataInterface metadata) throws BrabeLiaComponentException {
        if (plan instanceof XMLPlan) {
            // a document reads each of its mapping classes through a plan of its own
            for (Iterator iter = ((XMLPlan) plan).getClassPlans().iterator(); iter.hasNext();) {
                modifyPlan((ProcessorPlan) iter.next(), metadata);
            }
        }
        if (plan instanceof ProcedurePlan) {
            // a view's update procedure runs each of its commands through a plan of its own
            for (Iterator iter = ((ProcedurePlan) plan).getCommandPlans().iterator(); iter.hasNext();) {
                modifyPlan((ProcessorPlan) iter.next(), metadata);
            }
        }
        if (!(plan instanceof RelationalPlan)) {
            return;
        }
        List nodes = new ArrayList();
        // the plans of its subqueries, those that the processor runs and those of dependent project nodes, read the sources too
        List plans = new ArrayList(plan.getSubqueryPlans());
        collectAccessNodes(((RelationalPlan) plan).getRootNode(), nodes, plans);
        for (Iterator iter = plans.iterator(); iter.hasNext();) {
            modifyPlan((ProcessorPlan) iter.next(), metadata);
        }
        for (Iterator iter = nodes.iterator(); iter.hasNext();) {
            AccessNode node = (AccessNode) iter.next();
            UnionAllNode union = new UnionAllNode(node.getBatchSize());
            union.setElements(node.getElements());
            for (Iterator keys = ((List) bindings.get(node.getModelName().toUpperCase())).iterator(); keys.hasNext();) {
                AccessNode access = (AccessNode) node.clone();
                access.setModelName((String) keys.next());
                union.addChild(access);
            }
            node.setCommand(null);
            node.addChild(union);
        }
    }

    private void collectAccessNodes(ProcessingNode node, List nodes, List plans) {
        if (node instanceof DependentProjectNode) {
            plans.addAll(((DependentProjectNode) node).getValues());
        }
        if (node instanceof AccessNode && ((AccessNode) node).getCommand() != null && ((AccessNode) node).getModelName() != null
            && bindings.containsKey(((AccessNode) node).getModelName().toUpperCase())) {
            nodes.add(node);
        }
        ProcessingNode[] children = node.getChildren();
        for (int i = 0; i < children.length; i++) {
            collectAccessNodes(children[i], nodes, plans);
        }
    }
}

package com.brabelia.query.optimizer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;

import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.RelationalFactory;
import com.brabelia.metamodels.relational.impl.RelationalPackageImpl;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.query.metadata.VDBMetadata;
import com.brabelia.query.optimizer.capabilities.BasicSourceCapabilities;
import com.brabelia.query.optimizer.capabilities.CapabilitiesFinder;
import com.brabelia.query.optimizer.capabilities.SourceCapabilities;

/**
 * Test data of the engine's tests: physical models made in memory, the VDB metadata over them and
 * the capabilities of their sources.
 */
public class TestVDB {

    /** Every capability key that CapabilitiesConverter sets. */
    public static final String[] ALL_CAPABILITIES = {"QUERY.SELECT.DISTINCT", "QUERY.SELECT.LITERALS", "QUERY.FROM.JOIN.ALIAS", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        "QUERY.FROM.JOIN", "QUERY.FROM.JOIN.SELFJOIN", "QUERY.FROM.JOIN.OUTER", "QUERY.FROM.JOIN.OUTER.FULL", "QUERY.WHERE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        "QUERY.WHERE.BETWEEN", "QUERY.WHERE.COMPARE", "QUERY.WHERE.COMPARE.EQ", "QUERY.WHERE.COMPARE.NE", "QUERY.WHERE.COMPARE.LT", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        "QUERY.WHERE.COMPARE.LE", "QUERY.WHERE.COMPARE.GT", "QUERY.WHERE.COMPARE.GE", "QUERY.WHERE.LIKE", "QUERY.WHERE.IN", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        "QUERY.WHERE.ISNULL", "QUERY.WHERE.AND", "QUERY.WHERE.OR", "QUERY.WHERE.NOT", "QUERY.ORDERBY", "QUERY.AGGREGATES", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        "QUERY.AGGREGATES.SUM", "QUERY.AGGREGATES.AVG", "QUERY.AGGREGATES.MIN", "QUERY.AGGREGATES.MAX", "QUERY.AGGREGATES.COUNT", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        "QUERY.AGGREGATES.COUNT.STAR"}; //$NON-NLS-1$

    private final Map models = new HashMap();
    private final Map capabilities = new HashMap();

    /** Adds a physical model whose source has the given capabilities. */
    public EmfResource addModel(String source, String[] capabilityKeys) {
        EmfResource model = new EmfResource(URI.createURI(source + ".xmi")); //$NON-NLS-1$
        model.getAnnotation(RelationalPackageImpl.eNS_URI, true).getDetails().put(VDBMetadata.MODEL_TYPE, "PHYSICAL"); //$NON-NLS-1$
        models.put(source, model);
        BasicSourceCapabilities caps = new BasicSourceCapabilities();
        for (int i = 0; i < capabilityKeys.length; i++) {
            caps.setCapabilitySupport(capabilityKeys[i], true);
        }
        capabilities.put(source, caps);
        return model;
    }

    /** Adds a table "source.name" with columns given as "name type" (engine or JDBC type names). */
    public BaseTable addTable(String source, String name, String[] columns) {
        BaseTable table = RelationalFactory.eINSTANCE.createBaseTable();
        table.setName(name);
        for (int i = 0; i < columns.length; i++) {
            String[] parts = columns[i].split(" "); //$NON-NLS-1$
            Column column = RelationalFactory.eINSTANCE.createColumn();
            column.setName(parts[0]);
            column.setNativeType(parts[1]);
            table.getColumns().add(column);
        }
        ((EmfResource) models.get(source)).getContents().add(table);
        return table;
    }

    public VDBMetadata getMetadata() {
        return new VDBMetadata(models.values());
    }

    public CapabilitiesFinder getCapabilitiesFinder() {
        return new CapabilitiesFinder() {
            public SourceCapabilities findCapabilities(String modelName) {
                return (SourceCapabilities) capabilities.get(modelName);
            }
        };
    }

    static String[] without(String[] keys, String key) {
        java.util.List list = new java.util.ArrayList(Arrays.asList(keys));
        list.remove(key);
        return (String[]) list.toArray(new String[list.size()]);
    }
}

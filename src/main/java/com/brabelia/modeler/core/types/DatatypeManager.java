package com.brabelia.modeler.core.types;

import com.brabelia.bridges.BridgesPlugin;
import com.brabelia.modeler.core.ModelerCoreException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.util.XSDConstants;
import org.eclipse.xsd.util.XSDResourceImpl;

/**
 * The datatypes of the modeler's workspace: the built-in types (a schema shipped with the modeler,
 * whose namespace is also its URI) and what a datatype derived from them is.
 */
public class DatatypeManager {

    /** The namespace, and the URI, of the built-in datatypes. */
    public static final String BUILT_IN_NAMESPACE = "http://www.brabelia.com/metamodels/SimpleDatatypes-instance"; //$NON-NLS-1$

    /** The runtime type names of the built-in types, by the built-in type's name. */
    private static final Map RUNTIME_TYPES = new HashMap();
    static {
        RUNTIME_TYPES.put("string", "string"); //$NON-NLS-1$ //$NON-NLS-2$
        RUNTIME_TYPES.put("boolean", "boolean"); //$NON-NLS-1$ //$NON-NLS-2$
        RUNTIME_TYPES.put("integer", "biginteger"); //$NON-NLS-1$ //$NON-NLS-2$
        RUNTIME_TYPES.put("decimal", "bigdecimal"); //$NON-NLS-1$ //$NON-NLS-2$
        RUNTIME_TYPES.put("timestamp", "timestamp"); //$NON-NLS-1$ //$NON-NLS-2$
        RUNTIME_TYPES.put("blob", "blob"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private final XSDResourceImpl builtIns;

    /**
     * Loads the built-in datatypes.
     * @throws Exception if the shipped schema can't be read
     */
    public DatatypeManager() throws Exception {
        builtIns = new XSDResourceImpl(URI.createURI(BUILT_IN_NAMESPACE));
        new ResourceSetImpl().getResources().add(builtIns);
        InputStream in = DatatypeManager.class.getResourceAsStream("builtInDatatypes.xsd"); //$NON-NLS-1$
        try {
            builtIns.load(in, new HashMap());
        } finally {
            in.close();
        }
    }

    /**
     * @return the resource of the built-in datatypes
     */
    public Resource getBuiltInDatatypesResource() {
        return builtIns;
    }

    /**
     * @param name the name of a built-in type, e.g. "string"
     * @return the built-in type of the name
     * @throws ModelerCoreException if there is no built-in type of the name
     */
    public EObject getBuiltInDatatype(String name) throws ModelerCoreException {
        for (Iterator iter = builtIns.getSchema().getTypeDefinitions().iterator(); iter.hasNext();) {
            XSDSimpleTypeDefinition type = (XSDSimpleTypeDefinition)iter.next();
            if (type.getName().equals(name)) {
                return type;
            }
        }
        throw new ModelerCoreException(BridgesPlugin.Util.getString("DatatypeManager.no_builtin", name)); //$NON-NLS-1$
    }

    /**
     * @param type a simple type
     * @return the first type, in the chain of base types from the type itself, that is a built-in
     * type or an XML Schema type; null if there is none
     */
    public EObject getDatatypeForXsdType(EObject type) {
        XSDSimpleTypeDefinition next = (XSDSimpleTypeDefinition)type;
        while (next != null) {
            String namespace = next.getTargetNamespace();
            if (BUILT_IN_NAMESPACE.equals(namespace) || XSDConstants.isSchemaForSchemaNamespace(namespace)) {
                return next;
            }
            next = next.getBaseTypeDefinition() == next ? null : next.getBaseTypeDefinition();
        }
        return null;
    }

    /**
     * @return the name of the runtime type of the values of a type (e.g. "biginteger"), from the
     * built-in type it derives from; "object" if it derives from none the runtime knows
     */
    public String getRuntimeTypeName(EObject type) {
        XSDSimpleTypeDefinition builtIn = (XSDSimpleTypeDefinition)getDatatypeForXsdType(type);
        String result = builtIn == null ? null : (String)RUNTIME_TYPES.get(builtIn.getName());
        return result == null ? "object" : result; //$NON-NLS-1$
    }

    /**
     * @return whether the type's values are numbers: it derives from the XML Schema type decimal,
     * float or double
     */
    public boolean isNumeric(EObject type) {
        XSDSimpleTypeDefinition next = (XSDSimpleTypeDefinition)type;
        while (next != null) {
            if (XSDConstants.isSchemaForSchemaNamespace(next.getTargetNamespace())
                && ("decimal".equals(next.getName()) || "float".equals(next.getName()) || "double".equals(next.getName()))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                return true;
            }
            next = next.getBaseTypeDefinition() == next ? null : next.getBaseTypeDefinition();
        }
        return false;
    }
}

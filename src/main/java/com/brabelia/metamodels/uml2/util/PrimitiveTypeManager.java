package com.brabelia.metamodels.uml2.util;

import java.util.Iterator;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.UMLFactory;

/**
 * The UML primitive types that logical models use for the built-in datatypes: one
 * {@link PrimitiveType} per name (e.g. "string", "integer"), made on first request in one model of
 * primitive types, whose resource gives each the name as its id (so references read
 * <code>...UmlPrimitiveTypes#string</code>).
 */
public class PrimitiveTypeManager {

    public static final PrimitiveTypeManager INSTANCE = new PrimitiveTypeManager();

    private final XMLResource resource = new XMIResourceImpl(URI.createURI("http://www.brabelia.com/metamodels/UmlPrimitiveTypes")); //$NON-NLS-1$
    private final Model model = UMLFactory.eINSTANCE.createModel();

    private PrimitiveTypeManager() {
        model.setName("PrimitiveTypes"); //$NON-NLS-1$
        resource.getContents().add(model);
    }

    /**
     * @return the primitive type of the name
     */
    public synchronized PrimitiveType getPrimitiveType(String name) {
        for (Iterator iter = model.getPackagedElements().iterator(); iter.hasNext();) {
            PrimitiveType type = (PrimitiveType)iter.next();
            if (type.getName().equals(name)) {
                return type;
            }
        }
        PrimitiveType type = UMLFactory.eINSTANCE.createPrimitiveType();
        type.setName(name);
        model.getPackagedElements().add(type);
        resource.setID(type, name);
        return type;
    }
}
